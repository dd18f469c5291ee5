/*
 * Contract for a selection list's backing bean: the bean supplies categories, available and
 * selected objects and a page index, and receives search, clear, category and page actions. The
 * nested interfaces give the read-only shapes of category items, object items and pages held in
 * those lists and in the page index. PagingOperation names which paging step triggered
 * onPageChangeAction.
 */
package com.torvevia.webutil.jsf.model;

import java.io.Serializable;
import java.util.List;

public interface  ISelectionListBean {
    
    
    interface ICategoryItem {
        public int getMask();
        public String getText();
    }

    interface IObjectItem {
        public int getCategory();
        public int getId();
        public String getSubId();
        public String getValue();
        public String getText();
    }

    interface ISinglePage {
        public String getName();
        public String getStart();
        public String getEnd();
    }

    interface IPageIndex {
        public ISinglePage getPreviousIndex();
        public ISinglePage getPreviousPage();
        public ISinglePage getNextPage();
        public ISinglePage getNextIndex();
        public List getPageList();
        public int getCurrentPageNumber();
    }

    /**
     * Five fixed operations behind a private constructor. equals and hashCode use only the int
     * code, so a deserialized copy of OP_NEXT_PAGE (code 4) is a new instance yet still equals
     * OP_NEXT_PAGE.
     */
    public class PagingOperation implements Serializable {
        private PagingOperation(int value) {
            this.enumerationFix = value;
        }        
        private int enumerationFix;
        
        public static PagingOperation OP_PREVIOUS_INDEX = new PagingOperation(1);
        public static PagingOperation OP_PREVIOUS_PAGE = new PagingOperation(2);
        public static PagingOperation OP_JUMP_TO_PAGE = new PagingOperation(3);
        public static PagingOperation OP_NEXT_PAGE = new PagingOperation(4);
        public static PagingOperation OP_NEXT_INDEX = new PagingOperation(5);

        public boolean equals(Object p) {
            if (p instanceof PagingOperation) {
                PagingOperation o = (PagingOperation) p;
                return (this.enumerationFix == o.enumerationFix);
            }
            else {
                return false;
            }
        }

        public int hashCode() {
            return this.enumerationFix;
        }
    }
    
    boolean isSingleSelection();
    List getAllCategories();
    int getDefaultCategoryMask();
    int getCategoryMask();
    void setCategoryMask(int theCategoryMask);
    void setAvailableObjects(List objects);
    void setSelectedObjects(List objects);
    void onSearchAction(String searchTerm);
    void onClearSearchAction();
    void onPageChangeAction(PagingOperation oper, ISinglePage singlePage, int pageNumber);
    void onCategoryChangeAction(int categoryMask);
    IPageIndex getPageIndex();       
    List getAvailableObjects();
    List getSelectedObjects();
}
