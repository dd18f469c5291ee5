/*
 * Base for selection list beans that keeps the category mask and the committed search term, and
 * turns the public action calls into abstract hooks. onSearchAction and onClearSearchAction store
 * or drop the term before calling onSearch or onClearSearch, so getAvailableObjects() run
 * afterwards queries with that term. The nested CategoryItem, ObjectItem, PageIndex and SinglePage
 * are serializable holders for the shapes ISelectionListBean exposes. The other interface methods,
 * such as getDefaultCategoryMask and the selected-object list, are left to subclasses.
 */
package com.torvevia.webutil.jsf.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

public abstract class AbstractSelectionListBean implements ISelectionListBean, Serializable {

    protected static final String DEFAULT_BUNDLE = "com.torvevia.webutil.jsf.Strings";
    
    /**
     * Pairs a category mask with its display text; neither has a setter, so both are fixed at
     * construction.
     */
    public static class CategoryItem implements ICategoryItem, Serializable {

        static final long serialVersionUID = -7275088122666089550L;

        public CategoryItem(int mask, String text) {
            m_mask = mask;
            m_text = text;
        }

        public int getMask() {
            return m_mask;
        }

        public String getText() {
            return m_text;
        }

        protected int m_mask;
        protected String m_text;
    }

    /**
     * Category, id and text are fixed at construction, while subId and value stay null until their
     * setters are called.
     */
    public static class ObjectItem implements IObjectItem, Serializable {

        public ObjectItem(int category, int id, String text) {
            m_category = category;
            m_id = id;
            m_text = text;
        }

        public void setSubId(String theValue) {
            m_subId = theValue;
        }

        public void setValue(String theValue) {
            m_value = theValue;
        }

        public int getCategory() {
            return m_category;
        }

        public int getId() {
            return m_id;
        }

        public String getSubId() {
            return m_subId;
        }

        public String getValue() {
            return m_value;
        }

        public String getText() {
            return m_text;
        }

        protected int m_category;
        protected int m_id;
        protected String m_subId = null;
        protected String m_value = null;
        protected String m_text;
    }
  
    public static class PageIndex implements IPageIndex, Serializable{

        /**
         * An index nobody fills reports an empty page list and page number -1.
         */
        protected List m_pageList = new ArrayList(0);
        protected int m_currentPageNumber = -1;
        protected SinglePage m_prevIndex = null;
        protected SinglePage m_prevPage = null;
        protected SinglePage m_nextPage = null;
        protected SinglePage m_nextIndex = null;

        public PageIndex () {
        }

        /**
         * Setters take the concrete SinglePage while getters return ISinglePage, so only
         * SinglePage instances can be stored here.
         */
        public void setPreviousIndex(SinglePage singlePage) {
            m_prevIndex = singlePage;
        }

        public ISinglePage getPreviousIndex() {
            return m_prevIndex;
        }

        public void setPreviousPage(SinglePage singlePage) {
            m_prevPage = singlePage;
        }

        public ISinglePage getPreviousPage() {
            return m_prevPage;
        }

        public void setNextPage(SinglePage singlePage) {
            m_nextPage = singlePage;
        }

        public ISinglePage getNextPage() {
            return m_nextPage;
        }

        public void setNextIndex(SinglePage singlePage) {
            m_nextIndex = singlePage;
        }

        public ISinglePage getNextIndex() {
            return m_nextIndex;
        }

        public void setPageList(List pageList) {
            m_pageList = pageList;
        }

        public List getPageList() {
            return m_pageList;
        }

        public void setCurrentPageNumber(int pageNumber){
            m_currentPageNumber = pageNumber;    
        }
        
        public int getCurrentPageNumber() {
            return m_currentPageNumber;
        }
    }

    public static class SinglePage implements ISinglePage, Serializable 
    {
        protected String m_name;
        protected String m_start;
        protected String m_end;

        public SinglePage(String name, String start, String end) {
            m_name = name;
            m_start = start;
            m_end = end;
        }

        public String getName() {
            return m_name;
        }

        public String getStart() {
            return m_start;
        }

        public String getEnd() {
            return m_end;
        }
    }
    
    public final void setCategoryMask(int categoryMask) {
        m_categoryMask = categoryMask;
    }
    
    /**
     * A mask of 0 means unset. The first call then takes getDefaultCategoryMask() and caches it,
     * so with a default of 4 every later call returns 4 without asking again. A default of 0
     * throws IllegalArgumentException, and setCategoryMask(0) makes the next call fall back to the
     * default.
     */
    public final int getCategoryMask() {
         if (0 == m_categoryMask) {
            m_categoryMask = getDefaultCategoryMask();
            if (0 == m_categoryMask)
                throw(new IllegalArgumentException());
        }

        return m_categoryMask;
    }

    /**
     * Private, so the term changes only through onSearchAction and onClearSearchAction.
     */
    private final void setCommitedSearchTerm(String commitedSearchTerm) {
        m_commitedSearchTerm = commitedSearchTerm;
    }

    protected final String getCommitedSearchTerm() {
        return m_commitedSearchTerm;
    }

    /**
     * A null client id makes this a global message tied to no component; it needs a current
     * FacesContext.
     */
    protected final void displayError(String summary, String detail) {
        FacesContext fc = FacesContext.getCurrentInstance();
        fc.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, summary, detail));  
    }

    /**
     * The term is stored before the hook runs, so getAvailableObjects() called from onSearch
     * already sees it.
     */
    public final void onSearchAction(String searchTerm) {
        setCommitedSearchTerm(searchTerm);
        onSearch(getCommitedSearchTerm());
    }
    
    public final void onClearSearchAction() {
        setCommitedSearchTerm(null);
        onClearSearch();                    
    }
    
    /**
     * Unlike setCategoryMask this stores nothing; the hook decides whether the new mask is kept.
     */
    public final void onCategoryChangeAction(int categoryMask) {
        onCategoryChange(categoryMask);                    
    }
    
    public final void onPageChangeAction(PagingOperation op, ISinglePage newPage,int newPageNumber){
        onPageChange(op,newPage,newPageNumber);
    }
    
    /**
     * May throw through getCategoryMask when no mask is set and the default is 0; after a clear
     * the term passed is null.
     */
    public final List getAvailableObjects() {
        return getAvailableObjects(getCategoryMask(), getCommitedSearchTerm());
    }

    protected abstract void onSearch(String searchTerm);
    
    protected abstract void onClearSearch();
    
    protected abstract void onCategoryChange(int categoryMask);
    
    protected abstract void onPageChange(PagingOperation op, ISinglePage newPage,int newPageNumber);
    
    public abstract IPageIndex getPageIndex();
    
    protected abstract List getAvailableObjects(int catId, String searchTerm);
    
    private String m_commitedSearchTerm = null;   
    private int m_categoryMask = 0;
}
