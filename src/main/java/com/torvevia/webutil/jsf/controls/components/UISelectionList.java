package com.torvevia.webutil.jsf.controls.components;

import com.torvevia.webutil.jsf.model.ISelectionListBean;
import com.torvevia.webutil.jsf.model.ISelectionListBean.ICategoryItem;
import com.torvevia.webutil.jsf.model.ISelectionListBean.IObjectItem;
import com.torvevia.webutil.jsf.model.ISelectionListBean.ISinglePage;
import com.torvevia.webutil.jsf.model.ISelectionListBean.PagingOperation;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.ActionListener;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;
import javax.faces.event.PhaseId;

/**
 * The UIComponent class for the Selection List component.
 */
public class UISelectionList extends UIComponentBase
{
	public static final String COMPONENT_FAMILY = "com.torvevia.webutil.jsf.controls.SelectionList";

	/**
	 * Component tag attribute for whether to show the text search controls.
	 */
	public static final String ATTR_SHOW_SEARCH = "showSearch";

	/**
	 * Component tag attribute for whether to show the paging controls.
	 */
	public static final String ATTR_PAGING = "paging";

	/**
	 * Component tag attribute to specify the logic model.
	 */
	public static final String ATTR_LOGIC_MODEL = "logicModel";

	/**
	 * Component tag attribute specifying whether the component is disabled.
	 */
	public static final String ATTR_DISABLED = "disabled";

	/**
	 * Component tag attribute specifying the maximum search string length.
	 */
	public static final String ATTR_MAX_SEARCH_TERM_LENGTH = "maxSearchTermLength";

	/**
	 * Component tag attribute specifying the search text box size.
	 */
	public static final String ATTR_SEARCH_BOX_SIZE = "searchBoxSize";

	/**
	 * Component tag attribute specifying the style class for the selected page number or letter.
	 */
	public static final String ATTR_SELECTED_PAGE_STYLE_CLASS = "selectedPageStyleClass";

	/**
	 * Component tag attribute specifying the available side title.
	 */
	public static final String ATTR_AVAILABILE_TITLE = "availableTitle";

	/**
	 * Component tag attribute specifying the selected side title.
	 */
	public static final String ATTR_SELECTED_TITLE = "selectedTitle";

	/**
	 * Component tag attribute specifying the "Look for" label.
	 */
	public static final String ATTR_LOOK_FOR_LABEL = "lookForLabel";

	/**
	 * Component tag attribute specifying the number of rows to display in the selection boxes.
	 */
	public static final String ATTR_SELECTION_BOX_SIZE = "selectionBoxSize";

	/**
	 * Component tag attribute specifying the width of the selection boxes.
	 */
	public static final String ATTR_SELECTION_BOX_WIDTH = "selectionBoxWidth";

	/**
	 * Component tag attribute specifying the minimum width of the selection boxes.
	 */
	public static final String ATTR_SELECTION_BOX_MIN_WIDTH = "selectionBoxMinWidth";

	/**
	 * Component tag attribute specifying the JavaScript function to invoke upon selection change.
	 */
	public static final String ATTR_ON_SELECTION_CHANGE = "onSelectionChange";

	/**
	 * Component tag attribute specifying whether to update the model already in the apply request values phase,
	 * rather than after the process validations phase.
	 */
	public static final String ATTR_IMMEDIATE = "immediate";

	/**
	 * Custom action that will lead to a search.
	 */
	public static final String ACTION_SEARCH = "search";

	/**
	 * Custom action that will clear a search. The committed search term is also cleared.
	 */
	public static final String ACTION_CLEAR_SEARCH = "clearSearch";

	/**
	 * Custom action that will change the page.
	 */
	public static final String ACTION_PAGE_CHANGE = "pageChange";

	/**
	 * Custom action that will change the current category.
	 */
	public static final String ACTION_CATEGORY_CHANGE = "categoryChange";

	/** Whether we have retrieved the initial values from the model. */
	protected boolean m_initialValuesRetrieved = false;

	/** Whether to show the search controls, for setting a value. */
	protected boolean m_showSearch = false;

	/** Whether the value for m_showSearch was set. */
	protected boolean m_showSearchSet = false;

	/** Whether the paging controls are shown, for setting a value. */
	protected boolean m_paging = false;

	/** Whether the value for m_paging was set. */
	protected boolean m_pagingSet = false;

	/** The logic model set for the component tag, if any. */
	protected ISelectionListBean m_logicModel = null;

	/** Whether the value for m_logicModel was set. */
	protected boolean m_logicModelSet = false;

	// The following fields reflect the current state of the
	// selection list component.
	//
	/** The current category mask. */
	protected int m_categoryMask;

	/** The current search term, which may be invalid (submitted in the request). **/
	protected String m_searchTerm;

	/** The last search term committed to the model, which can be null. */
	protected String m_committedSearchTerm = null;

	/** All categories, in the proper order. */
	protected List m_allCategories;

	/**
	 * Whether we are in single-selection mode (otherwise we're in multiple selection mode).
	 */
	protected boolean m_singleSelection = false;

	/** The paging operation for a new page submitted in custom actions. */
	protected PagingOperation m_submittedPagingOp = null;

	/** The new single page object submitted in a request. */
	protected ISinglePage m_submittedSinglePage = null;

	/** The page number submitted in a request. */
	protected int m_submittedPageNumber = -1;

	/** The available objects submitted in a request. */
	protected List m_submittedAvailableObjects = null;

	/** The selected objects submitted in a request. */
	protected List m_submittedSelectedObjects = null;

	/** The "immediate" flag. */
	protected boolean m_immediate = false;

	/** Whether the "immediate" flag was set. */
	protected boolean m_immediateSet = false;

	/**
	 * Returns the component family.
	 */
	public String getFamily()
	{
		return COMPONENT_FAMILY;
	}

	/**
	 * Overridden to set our initial values from the model.
	 */
	public void encodeBegin(FacesContext context) throws IOException
	{
		// Initialize our internal members with initial values from the model,
		// only once and during the rendering phase.
		if (!m_initialValuesRetrieved)
		{
			// The flag is kept in saveState, so on later requests the initial values are not
			// re-read and the listener is not added again. The listener survives in the base
			// class's saved listener state instead.
			m_initialValuesRetrieved = true;
			getInitialValuesFromModel();
			// The listener needs a public no-argument constructor, because restoring saved
			// listener state creates it by class name.
			addFacesListener(new SelectionListActionListener());
		}

		// Runs after initialization so the renderer's encodeBegin already sees the values from the
		// model.
		super.encodeBegin(context);
	}

	/**
	 * Overridden to also update the model after the default processing. If updating the model throws, renderResponse() is called
	 * and the exception is rethrown.
	 */
	public void processUpdates(FacesContext context)
	{
		if (context == null)
		{
			throw new NullPointerException();
		}

		// A component that is not rendered skips its children and the model update entirely.
		if (!isRendered())
		{
			return;
		}

		super.processUpdates(context);

		try
		{
			updateModel(context);
		}
		catch (RuntimeException e)
		{
			// Skips the remaining phases, so queued custom actions never run against a partially
			// updated model. The exception still propagates to the caller.
			context.renderResponse();
			throw e;
		}
	}

	/**
	 * Overriden to move ActionEvents to the INVOKE_APPLICATION phase.
	 * @see UIComponentBase#queueEvent(javax.faces.event.FacesEvent)
	 */
	public void queueEvent(FacesEvent event)
	{
		if (event instanceof ActionEvent)
		{
			// ActionEvents default to being broadcast at the end of the phase that queued them,
			// which for decoding is before updateModel() runs. Forcing INVOKE_APPLICATION makes
			// the custom actions see the category mask and submitted objects already pushed into
			// the model, whether or not the component is immediate.
			event.setPhaseId(PhaseId.INVOKE_APPLICATION);
		}
		super.queueEvent(event);
	}

	/**
	 * Initializes our initial values from the model. Called in the rendering phase.
	 */
	protected void getInitialValuesFromModel()
	{
		// A null logic model (none set and none bound) fails here with a NullPointerException.
		ISelectionListBean model = getLogicModel();

		// Retrieve initial values.
		setCategoryMask(model.getCategoryMask());
		// Both search terms start empty on first render, whatever search state the model holds.
		setSearchTerm(null);
		setCommittedSearchTerm(null);
		setSingleSelection(model.isSingleSelection());
		m_allCategories = model.getAllCategories();

		// Validate categories/defaultCategory
		if (getAllCategories().size() > 0)
		{
			// Initial category mask must be one of the categories in the list.
			boolean defaultCategoryMaskFound = false;
			int defaultCategoryMask = getCategoryMask();
			List allCategories = getAllCategories();
			for (Iterator iter = allCategories.iterator(); iter.hasNext();)
			{
				ICategoryItem categoryItem = (ICategoryItem) iter.next();
				int mask = categoryItem.getMask();
				// A zero mask is rejected outright, so no category can carry it.
				if (mask == 0)
				{
					throw new IllegalArgumentException("CategoryMask: " + mask); //$NON-NLS-1$
				}
				if (mask == defaultCategoryMask)
				{
					defaultCategoryMaskFound = true;
				}
				// Every category needs non-null text, otherwise initialization fails with a
				// NullPointerException.
				if (null == categoryItem.getText())
				{
					throw new NullPointerException();
				}
			}
			// The default must equal one category's mask exactly, compared with ==, not bitwise.
			// For masks 1, 2 and 4, a default of 3 throws even though it combines 1 and 2.
			if (!defaultCategoryMaskFound)
			{
				throw new IllegalArgumentException("DefaultCategoryMask");
			}
		}
	}

	/**
	 * Updates the model with submitted values, as needed. Called after decoding if we're immediate, after validation if we're not,
	 * and in the update model values phase.
	 * @param context The faces context.
	 */
	protected void updateModel(FacesContext context)
	{
		ISelectionListBean model = getLogicModel();

		// Inform model of our current category mask each time.
		model.setCategoryMask(getCategoryMask());

		// If submitted objects are present, set them into the model once.
		if (null != m_submittedAvailableObjects)
		{
			model.setAvailableObjects(m_submittedAvailableObjects);
			// Each submitted list is cleared once pushed, so the model gets it only once per
			// submission. updateModel() runs twice per request: once from processDecodes or
			// processValidators, and again from processUpdates.
			m_submittedAvailableObjects = null;
		}
		if (null != m_submittedSelectedObjects)
		{
			model.setSelectedObjects(m_submittedSelectedObjects);
			m_submittedSelectedObjects = null;
		}
	}

	/**
	 * Creates a new IObjectItem instance, for use as available/selected objects.
	 * @param category The object's category.
	 * @param id The object's ID.
	 * @param subId The object's sub-ID.
	 * @param value The object's submitted value.
	 * @param text The object's text to be displayed to users.
	 * @return The created object.
	 */
	public IObjectItem createObjectItem(int category, int id, String subId, String value, String text)
	{
		// ObjectItem is Serializable, so lists built from these items can be kept in the
		// component's saved state.
		return new ObjectItem(category, id, subId, value, text);
	}

	/**
	 * Creates a new ISinglePage instance, for use in the single pages lists.
	 * @param name The page name.
	 * @param start The string marking the start of the page's data.
	 * @param end The string marking the end (exclusive) of the page's data.
	 * @return The created object.
	 */
	public ISinglePage createSinglePage(String name, String start, String end)
	{
		// SinglePage is Serializable, so a submitted page can be kept in the component's saved
		// state.
		return new SinglePage(name, start, end);
	}

	/**
	 * Indicates whether two objects are equal, comparing their IDs and sub-IDs.
	 * @param obj1 The first object.
	 * @param obj2 The second object.
	 * @return Whether the two objects are equal.
	 */
	public static boolean areObjectItemsEqual(IObjectItem obj1, IObjectItem obj2)
	{
		//
		// id
		//
		if (obj1.getId() != obj2.getId())
		{
			// Both arguments must be non-null; IDs are compared first.
			return false;
		}

		//
		// subId
		//
		String subId1 = obj1.getSubId();
		String subId2 = obj2.getSubId();
		// A null sub-ID equals only another null sub-ID. Category, value and text are ignored, so
		// items with equal IDs and sub-IDs compare equal even if their other fields differ.
		if ((null == subId1) != (null == subId2))
		{
			return false;
		}
		if (null == subId1)
		{
			// subId1 == subId2 == null
			return true;
		}
		return subId1.equals(subId2);
	}

	/**
	 * Sets whether to show the search controls. If set, the tag attribute's value will be ignored.
	 * @param showSearch Whether to show the search controls.
	 */
	public void setShowSearch(boolean showSearch)
	{
		m_showSearchSet = true;
		m_showSearch = showSearch;
	}

	/**
	 * Indicates whether to show the search controls.
	 * @return Whether to show the search controls.
	 */
	public boolean getShowSearch()
	{
		// A value set through the setter takes precedence over the tag binding, even when it is
		// false.
		if (m_showSearchSet)
		{
			return m_showSearch;
		}

		ValueBinding vb = getValueBinding(ATTR_SHOW_SEARCH);
		if (null != vb)
		{
			// The binding must yield a Boolean or null, otherwise the cast throws
			// ClassCastException. A null result falls back to the field.
			Boolean value = (Boolean) vb.getValue(getFacesContext());
			if (null != value)
			{
				return value.booleanValue();
			}
		}
		return m_showSearch;
	}

	/**
	 * Sets whether to show the paging controls. If set, the tag attribute's value will be ignored.
	 * @param paging Whether we show the paging controls.
	 */
	public void setPaging(boolean paging)
	{
		m_pagingSet = true;
		m_paging = paging;
	}

	/**
	 * Indicates whether we show the paging controls.
	 * @return Whether we show the paging controls.
	 */
	public boolean isPaging()
	{
		if (m_pagingSet)
		{
			return m_paging;
		}

		ValueBinding vb = getValueBinding(ATTR_PAGING);
		if (null != vb)
		{
			// The binding must yield a Boolean or null; null falls back to the field.
			Boolean value = (Boolean) vb.getValue(getFacesContext());
			if (null != value)
			{
				return value.booleanValue();
			}
		}
		return m_paging;
	}

	/**
	 * Sets the logic model. This allows configuring the logic model programmatically. If set, the tag attribute's value will be
	 * ignored.
	 * @param logicModel The logic model.
	 */
	public void setLogicModel(ISelectionListBean logicModel)
	{
		m_logicModelSet = true;
		m_logicModel = logicModel;
	}

	/**
	 * Gets the logic model.
	 * @return The logic model, which can be null if none was set or bound.
	 */
	public ISelectionListBean getLogicModel()
	{
		// Once set programmatically, the field wins even if it was set to null, and the binding is
		// no longer consulted.
		if (m_logicModelSet)
		{
			return m_logicModel;
		}

		ValueBinding vb = getValueBinding(ATTR_LOGIC_MODEL);
		if (null != vb)
		{
			// The binding must yield an ISelectionListBean. A null result falls back to the field,
			// which stays null unless set programmatically.
			ISelectionListBean value = (ISelectionListBean) vb.getValue(getFacesContext());
			if (null != value)
			{
				return value;
			}
		}
		return m_logicModel;
	}

	/**
	 * Sets whether we are in single selection mode.
	 * @param singleSelection Whether we are now in single selection mode.
	 */
	protected void setSingleSelection(boolean singleSelection)
	{
		m_singleSelection = singleSelection;
	}

	/**
	 * Indicates whether we are in single selection mode.
	 * @return Whether we are in single selection mode.
	 */
	public boolean isSingleSelection()
	{
		return m_singleSelection;
	}

	/**
	 * Sets the current category mask.
	 * @param categoryMask The current category mask.
	 */
	public void setCategoryMask(int categoryMask)
	{
		m_categoryMask = categoryMask;
	}

	/**
	 * Returns the current category mask.
	 * @return The current category mask.
	 */
	public int getCategoryMask()
	{
		return m_categoryMask;
	}

	/**
	 * Sets the current search term.
	 * @param searchTerm The current search term, which can be null.
	 */
	public void setSearchTerm(String searchTerm)
	{
		m_searchTerm = searchTerm;
	}

	/**
	 * Returns the current search term, which may be invalid (new submitted value).
	 * @return The current search term, which may be invalid (new submitted value).
	 */
	protected String getSearchTerm()
	{
		return m_searchTerm;
	}

	/**
	 * Sets the last search term committed to the model. It is set by the action listener when a search is performed or cleared.
	 * @param searchTerm The last search term committed to the model, which can be null.
	 */
	protected void setCommittedSearchTerm(String searchTerm)
	{
		m_committedSearchTerm = searchTerm;
	}

	/**
	 * Returns the last search term committed to the model.
	 * @return The last search term committed to the model, which can be null.
	 */
	public String getCommittedSearchTerm()
	{
		return m_committedSearchTerm;
	}

	/**
	 * Sets a new submitted page.
	 * @param pagingOp The new PagingOperation, or null to reset.
	 * @param singlePage The new ISinglePage, or null to reset.
	 * @param pageNumber The new page number. Used only for specific PagingOperations.
	 */
	public void setSubmittedNewPage(PagingOperation pagingOp, ISinglePage singlePage, int pageNumber)
	{
		m_submittedPagingOp = pagingOp;
		m_submittedSinglePage = singlePage;
		// Any argument may be null or negative; -1 is the value used to mean no page number.
		m_submittedPageNumber = pageNumber;
	}

	/**
	 * Gets the submitted paging operation.
	 * @return The paging operation, which can be null.
	 */
	protected PagingOperation getSubmittedPagingOp()
	{
		return m_submittedPagingOp;
	}

	/**
	 * Gets the submitted page.
	 * @return The page, which can be null.
	 */
	protected ISinglePage getSubmittedSinglePage()
	{
		return m_submittedSinglePage;
	}

	/**
	 * Gets the submitted page number.
	 * @return The page number, which can be negative.
	 */
	protected int getSubmittedPageNumber()
	{
		return m_submittedPageNumber;
	}

	/**
	 * Sets the available objects submitted through a form.
	 * @param availableObjects The objects, as a list of <code>IObjectItem</code>s.
	 */
	public void setSubmittedAvailableObjects(List availableObjects)
	{
		m_submittedAvailableObjects = availableObjects;
	}

	/**
	 * Sets the selected objects submitted through a form.
	 * @param selectedObjects The objects, as a list of <code>IObjectItem</code>s.
	 */
	public void setSubmittedSelectedObjects(List selectedObjects)
	{
		m_submittedSelectedObjects = selectedObjects;
	}

	/**
	 * Returns the list of all categories, in the proper order.
	 * @return A list of ICategoryItem instances.
	 */
	public List getAllCategories()
	{
		return m_allCategories;
	}

	/**
	 * Queues an action event.
	 * @param actionToInvoke One of the custom actions (ACTION_XXX constants).
	 */
	public void queueActionEvent(String actionToInvoke)
	{
		// The event goes through the overridden queueEvent, so it is delivered in
		// INVOKE_APPLICATION.
		queueEvent(new SelectionListActionEvent(this, actionToInvoke));
	}

	/**
	 * Returns whether to update the model immediately.
	 * @return Whether to update the model immediately.
	 */
	public boolean isImmediate()
	{
		if (m_immediateSet)
		{
			return m_immediate;
		}

		ValueBinding vb = getValueBinding(ATTR_IMMEDIATE);
		if (vb != null)
		{
			// Unlike the other bound attributes, a null or non-Boolean result here yields false
			// instead of falling back to the field.
			return Boolean.TRUE.equals(vb.getValue(getFacesContext()));
		}

		return m_immediate;
	}

	/**
	 * Sets whether to update the model immediately.
	 * @param immediate Whether to update the model immediately.
	 */
	public void setImmediate(boolean immediate)
	{
		if (immediate != m_immediate)
		{
			m_immediate = immediate;
		}
		m_immediateSet = true;
	}

	/**
	 * Overriden to optionally call updateModel() in the apply request values phase, if we're immediate.
	 * @see UIComponentBase#processDecodes(javax.faces.context.FacesContext)
	 */
	public void processDecodes(FacesContext context)
	{
		if (context == null)
		{
			throw new NullPointerException();
		}

		if (!isRendered())
		{
			return;
		}

		super.processDecodes(context);
		// Immediate components push submitted values to the model during decoding. Otherwise
		// processValidators does it, so the model is updated before INVOKE_APPLICATION either way.
		if (isImmediate())
		{
			updateModel(context);
		}
	}

	/**
	 * Overriden to optionally call updateModel() at the end of the process validations phase, if we're not immediate.
	 * @see UIComponentBase#processValidators(javax.faces.context.FacesContext)
	 */
	public void processValidators(FacesContext context)
	{
		if (context == null)
		{
			throw new NullPointerException();
		}

		if (!isRendered())
		{
			return;
		}

		super.processValidators(context);
		if (!isImmediate())
		{
			// Runs only after all children validated without the component being immediate; the
			// immediate case was handled in processDecodes.
			updateModel(context);
		}
	}

	/**
	 * An ActionEvent for our custom actions.
	 */
	protected static class SelectionListActionEvent extends ActionEvent
	{
		/** The custom action to invoke. */
		protected String m_actionToInvoke;

		/**
		 * Constructs with a UIComponent and the name of the action to invoke.
		 * @param component The component.
		 * @param actionToInvoke The name of the action to invoke. Should be one of the ACTION_XXX constants of UISelectionList.
		 */
		public SelectionListActionEvent(UIComponent component, String actionToInvoke)
		{
			super(component);
			m_actionToInvoke = actionToInvoke;
		}

		/**
		 * Accepts only listeners for our custom actions.
		 */
		public boolean isAppropriateListener(FacesListener listener)
		{
			if (!super.isAppropriateListener(listener))
			{
				return false;
			}
			// Only marker-typed listeners receive these events, so other ActionListeners
			// registered on this component do not see the custom actions.
			return (listener instanceof ISelectionListActionListener);
		}

		/**
		 * Gets the action to invoke.
		 * @return The action to invoke.
		 */
		public String getActionToInvoke()
		{
			return m_actionToInvoke;
		}
	}

	/**
	 * Special marker interface for our custom actions.
	 */
	protected interface ISelectionListActionListener extends ActionListener
	{
		// NB Marker type only.
	}

	/**
	 * An ActionListener for the selection list's custom actions.
	 */
	public static class SelectionListActionListener implements ISelectionListActionListener
	{
		public void processAction(ActionEvent event) throws AbortProcessingException
		{
			// The event source must be a UISelectionList, and the event a
			// SelectionListActionEvent, or the casts throw.
			UISelectionList comp = (UISelectionList) event.getComponent();
			ISelectionListBean bean = comp.getLogicModel();
			String actionToInvoke = ((SelectionListActionEvent) event).getActionToInvoke();

			// An unknown action name matches no branch and is silently ignored.
			if (ACTION_CATEGORY_CHANGE.equals(actionToInvoke))
			{
				// Tell the model to change to the category currently selected in the component.
				bean.onCategoryChangeAction(comp.getCategoryMask());
			}
			else if (ACTION_CLEAR_SEARCH.equals(actionToInvoke))
			{
				// Clear the committed search term and tell the model to clear its search.
				comp.setCommittedSearchTerm(null);
				// The committed term is cleared before the model is told, so it reads null during
				// the callback.
				bean.onClearSearchAction();
			}
			else if (ACTION_PAGE_CHANGE.equals(actionToInvoke))
			{
				bean.onPageChangeAction(comp.getSubmittedPagingOp(), comp.getSubmittedSinglePage(), comp.getSubmittedPageNumber());
				// Cleared after use so a later request that does not submit a page cannot replay
				// the same paging operation. The -1 matches the field's initial value.
				comp.setSubmittedNewPage(null, null, -1); // Reset the submitted page.
			}
			else if (ACTION_SEARCH.equals(actionToInvoke))
			{
				// The typed term becomes the committed one only when a search is actually run. A
				// term that is submitted but not searched stays uncommitted.
				comp.setCommittedSearchTerm(comp.getSearchTerm());
				bean.onSearchAction(comp.getCommittedSearchTerm());
			}
		}
	}

	/**
	 * Implementation of IObjectItem.
	 */
	protected static class ObjectItem implements IObjectItem, Serializable
	{
		/** The category. */
		protected int m_category;

		/** The ID. */
		protected int m_id;

		/** The sub-ID. */
		protected String m_subId;

		/** The "value" submitted by the browser. */
		protected String m_value;

		/** The object's text. */
		protected String m_text;

		/**
		 * Constructs with the passed parameters.
		 * @param category the category
		 * @param id the ID
		 * @param subId the sub ID (may be null)
		 * @param value The object's "value" submitted by the browser.
		 * @param text The object's text.
		 */
		public ObjectItem(int category, int id, String subId, String value, String text)
		{
			m_category = category;
			m_id = id;
			m_subId = subId;
			m_value = value;
			m_text = text;
		}

		public int getCategory()
		{
			return m_category;
		}

		public int getId()
		{
			return m_id;
		}

		public String getSubId()
		{
			return m_subId;
		}

		public String getValue()
		{
			return m_value;
		}

		public String getText()
		{
			return m_text;
		}
	}

	/**
	 * Implementation of ISinglePage interface.
	 */
	protected static class SinglePage implements ISinglePage, Serializable
	{
		/** The name of this page. */
		protected String m_name;

		/** The string marking the start of this page's data. */
		protected String m_start;

		/** The string marking the end (exclusive) of this page's data. */
		protected String m_end;

		/**
		 * Constructs with the passed parameters.
		 * @param name The page name.
		 * @param start The string marking the start of this page's data.
		 * @param end The string marking the end (exclusive) of this page's data.
		 */
		public SinglePage(String name, String start, String end)
		{
			m_name = name;
			m_start = start;
			m_end = end;
		}

		public String getName()
		{
			return m_name;
		}

		public String getStart()
		{
			return m_start;
		}

		public String getEnd()
		{
			return m_end;
		}
	}

	public Object saveState(FacesContext _context) {
		// The array size and every index must stay in step with restoreState. A new field needs a
		// new slot in both methods, at the same position.
		Object _values[] = new Object[20];
		// Slot 0 holds the base class state, which restoreState hands back to the superclass
		// first.
		_values[0] = 
			super.saveState(_context);
		_values[1] = m_initialValuesRetrieved ? Boolean.TRUE :
			Boolean.FALSE;
		_values[2] = m_showSearch ? Boolean.TRUE :
			Boolean.FALSE;
		_values[3] = m_showSearchSet ? Boolean.TRUE :
			Boolean.FALSE;
		_values[4] = m_paging ? Boolean.TRUE :
			Boolean.FALSE;
		_values[5] = m_pagingSet ? Boolean.TRUE :
			Boolean.FALSE;
		// The model stored here is only the programmatically set one. A bound model stays in the
		// binding and is evaluated again after restore.
		_values[6] =  m_logicModel;
		_values[7] = m_logicModelSet ? Boolean.TRUE :
			Boolean.FALSE;
		// The category mask is boxed here and read back through its string form, which yields the
		// same int value.
		_values[8] =  new Integer(m_categoryMask);
		_values[9] =  m_searchTerm;
		_values[10] =  m_committedSearchTerm;
		_values[11] =  m_allCategories;
		_values[12] = m_singleSelection ? Boolean.TRUE :
			Boolean.FALSE;
		_values[13] =  m_submittedPagingOp;		
		_values[14] =  m_submittedSinglePage;
		_values[15] =  new Integer(m_submittedPageNumber);
		_values[16] =  m_submittedAvailableObjects;
		_values[17] =  m_submittedSelectedObjects;
		_values[18] = m_immediate ? Boolean.TRUE :
			Boolean.FALSE;
		_values[19] = m_immediateSet ? Boolean.TRUE :
			Boolean.FALSE;
		return _values;
	}

	public void restoreState(FacesContext _context, Object _state) {
		Object _values[] = (Object[]) _state;
		super.restoreState(_context, _values[0]);
		// The restore order mirrors saveState exactly; a shifted index gives a ClassCastException
		// or wrong values.
		m_initialValuesRetrieved = ((Boolean) _values[1]).booleanValue();
		m_showSearch = ((Boolean) _values[2]).booleanValue();
		m_showSearchSet = ((Boolean) _values[3]).booleanValue();
		m_paging = ((Boolean) _values[4]).booleanValue();
		m_pagingSet = ((Boolean) _values[5]).booleanValue();
		m_logicModel = (ISelectionListBean) _values[6];
		m_logicModelSet = ((Boolean) _values[7]).booleanValue();
		// Parsing the string form of the saved Integer returns the original mask, including
		// negative values.
		m_categoryMask = Integer.parseInt(String.valueOf(_values[8]));
		m_searchTerm =  (String) _values[9];
		m_committedSearchTerm =  (String) _values[10];
		m_allCategories =  (List) _values[11];
		m_singleSelection = ((Boolean) _values[12]).booleanValue();
		m_submittedPagingOp =  (PagingOperation) _values[13];
		m_submittedSinglePage =  (ISinglePage) _values[14];
		// Parsing the string form of the saved Integer returns the original page number, including
		// -1.
		m_submittedPageNumber = Integer.parseInt(String.valueOf(_values[15]));
		m_submittedAvailableObjects =  (List) _values[16];
		m_submittedSelectedObjects =  (List) _values[17];
		m_immediate = ((Boolean) _values[18]).booleanValue();
		m_immediateSet = ((Boolean) _values[19]).booleanValue();
	}
}
