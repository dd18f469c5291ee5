package com.torvevia.webutil.jsf.controls.renderkit;

import com.torvevia.webutil.Encoder;
import com.torvevia.webutil.jsf.controls.Util;
import com.torvevia.webutil.jsf.controls.components.UISelectionList;
import com.torvevia.webutil.jsf.model.ISelectionListBean;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

/**
 * Renderer that renders a UISelectionList into a JavaScript-driven selection list,
 * with two listboxes, and buttons for adding and removing items between them.
 */
public class SelectionListRenderer extends Renderer {

    // Name of the bundle of strings of the web util library. These strings
    // are used when our controls have to be rendered.
    protected static final String DEFAULT_BUNDLE = "com.torvevia.webutil.jsf.Strings";

    // Path, relative to the classpath, of the JavaScript that needs
    // to be printed out
    private static final String RESOURCE_JS = "com/torvevia/webutil/jsf/controls/renderkit/SelectionList.js";


    // The following constant strings define the IDs of the various controls
    // on the rendering.
    protected static final String CLIENTID_ACTION_TO_INVOKE = "actionToInvoke";

    /**
     * Each field name is clientId + ':' + one of these, and decode() builds the same names to read
     * the fields back, so renaming one affects both sides.
     */
    protected static final String CLIENTID_AVAILABLE_LIST = "availableList";
    protected static final String CLIENTID_SELECTED_LIST = "selectedList";
    protected static final String CLIENTID_AVAILABLE_ITEMS_FIELD = "availableItems";
    protected static final String CLIENTID_SELECTED_ITEMS_FIELD = "selectedItems";

    protected static final String CLIENTID_ADD_BUTTON = "addButton";
    protected static final String CLIENTID_ADD_ALL_BUTTON = "addAllButton";
    protected static final String CLIENTID_REMOVE_BUTTON = "removeButton";
    protected static final String CLIENTID_REMOVE_ALL_BUTTON = "removeAllButton";

    protected static final String CLIENTID_ALL_CATEGORIES = "allCategories";
    protected static final String CLIENTID_DEFAULT_CATEGORY_MASK = "defaultCategoryMask";

    protected static final String CLIENTID_SEARCH = "search";

    protected static final String CLIENTID_NEW_PAGE_STRING = "newPageString";
    protected static final String CLIENTID_NEW_PAGE_NUMBER = "newPageNumber";

    // The following constants are used by the Javascript code in the HTML rendering
    // and are sent back from the browser as commands. When they come back, the renderer
    // detects them and interpret them accordingly.
    protected static final int PAGENUM_PREVIOUS_INDEX = -4;
    /**
     * These must stay negative and distinct. encodeBegin() numbers index pages from 0 upward and
     * sends them through the same field, so any non-negative value here would be read as an
     * absolute page.
     */
    protected static final int PAGENUM_PREVIOUS_PAGE  = -3;
    protected static final int PAGENUM_NEXT_PAGE      = -2;
    protected static final int PAGENUM_NEXT_INDEX     = -1;

    // ======================================================================================

    /**
     * Decodes the rendering on the client side to extract any user choice passed as
     * parameters in the submitted form. If a choice exists, then the information is remembered on
     * the client side UIComponent instance.
     */
    public void decode(FacesContext context, UIComponent component) {

        super.decode(context, component);

        UISelectionList comp = (UISelectionList) component;
        String clientId = comp.getClientId(context);

        // This is checked before any parameter is read, so a disabled list ignores all submitted
        // values. encodeBegin() also omits the page links in that state.
        if (isDisabled(comp)) {
            return;
        }

        // The presence marker is the hidden field named clientId that encodeBegin() writes.
        // Without it, nothing on the component is changed.
        Map requestParameters = context.getExternalContext().getRequestParameterMap();

        // Has this component's id been passed as parameter? Otherwise, bail out right away.
        if (!requestParameters.containsKey(clientId)) {
            return;
        }

        // The steps run in this order and share one catch. A malformed number stops decoding at
        // that point: values already applied, such as the category mask, stay, while the later
        // ones (lists, action) are dropped.
        try {

            // The radios share this name, so only the checked one is submitted. Its value is that
            // category's mask as a decimal string.
            String newCategoryMask = (String) requestParameters.get(clientId + ':' + CLIENTID_ALL_CATEGORIES);
            if (newCategoryMask != null) {
                comp.setCategoryMask(Integer.parseInt(newCategoryMask));
            }

            if (comp.getShowSearch()) {
                String newSearchTerm = (String) requestParameters.get(clientId + ':' + CLIENTID_SEARCH);
                if (newSearchTerm != null) {
                    comp.setSearchTerm(newSearchTerm);
                }
            }

            if (comp.isPaging()) {
                String newPageString = (String) requestParameters.get(clientId + ':' + CLIENTID_NEW_PAGE_STRING);
                String newPageNumber = (String) requestParameters.get(clientId + ':' + CLIENTID_NEW_PAGE_NUMBER);
                // encodeBegin() writes both fields empty, so a page change is applied only when
                // both arrive non-empty. If either one is empty, no paging request is made.
                if ((newPageString != null) && (newPageString.length() > 0) && (newPageNumber != null) && (newPageNumber.length() > 0)) {
                    
                    // Decode the page operation. These are the possible values for newPageNumber:
                    //
                    // PAGENUM_NEXT_INDEX -> OP_NEXT_INDEX
                    // PAGENUM_NEXT_PAGE -> OP_NEXT_PAGE
                    // PAGENUM_PREVIOUS_PAGE -> OP_PREVIOUS_PAGE
                    // PAGENUM_PREVIOUS_INDEX -> OP_PREVIOUS_INDEX
                    //
                    // In all other cases, the value is interpreted as an absolute page number,
                    // so the corresponding constant is OP_JUMP_TO_PAGE.

                    int finalPageNumber = -1;

                    ISelectionListBean.PagingOperation pagingOp;
                    // Only an absolute page sets finalPageNumber; relative moves leave it at -1. A
                    // non-numeric value throws NumberFormatException and skips the rest of
                    // decode().
                    switch (Integer.parseInt(newPageNumber)) {
                        case PAGENUM_NEXT_INDEX:
                            pagingOp = ISelectionListBean.PagingOperation.OP_NEXT_INDEX;
                            break;
                        case PAGENUM_NEXT_PAGE:
                            pagingOp = ISelectionListBean.PagingOperation.OP_NEXT_PAGE;
                            break;
                        case PAGENUM_PREVIOUS_PAGE:
                            pagingOp = ISelectionListBean.PagingOperation.OP_PREVIOUS_PAGE;
                            break;
                        case PAGENUM_PREVIOUS_INDEX:
                            pagingOp = ISelectionListBean.PagingOperation.OP_PREVIOUS_INDEX;
                            break;
                        default:
                            pagingOp = ISelectionListBean.PagingOperation.OP_JUMP_TO_PAGE;
                            finalPageNumber = Integer.parseInt(newPageNumber);
                            break;
                    }

                    // newPageString is passed on for relative moves too, where finalPageNumber
                    // stays -1.
                    comp.setSubmittedNewPage(
                        pagingOp,
                        unescapeSinglePage(comp, newPageString),
                        finalPageNumber);
                }
            }

            // A present but empty field yields an empty list, which replaces the submitted list.
            // Only a missing parameter leaves it untouched.
            String escapedAvailableList = (String) requestParameters.get(clientId + ':' + CLIENTID_AVAILABLE_ITEMS_FIELD);
            if (escapedAvailableList != null) {
                comp.setSubmittedAvailableObjects(decodeSelectionList(comp, escapedAvailableList));
            }

            // Same rule as the available list: empty means an empty selection, and missing means
            // unchanged.
            String escapedSelectedList = (String) requestParameters.get(clientId + ':' + CLIENTID_SELECTED_ITEMS_FIELD);
            if (escapedSelectedList != null) {
                comp.setSubmittedSelectedObjects(decodeSelectionList(comp, escapedSelectedList));
            }

            // Check if the client side javascript invoked a server side method
            String actionToInvoke = (String) requestParameters.get(clientId + ':' + CLIENTID_ACTION_TO_INVOKE);
            // An empty string is still queued; only an absent parameter skips the action.
            if (actionToInvoke != null) {
                comp.queueActionEvent(actionToInvoke);
            }

        } catch (NumberFormatException e) {

            // Malformed numbers in the submitted values are ignored and the rest of
            // the decoding is skipped
        }
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Begins the HTML rendering of the component: the hidden fields, the category radios,
     * the optional search box, the paging links and the available and selected listboxes
     * together with the add/remove buttons.
     *
     * The hidden fields carry the escaped lists of available and selected items, the requested
     * page and the action to invoke back to the server, where decode() reads them.
     *
     * When the component is disabled, no page operations are rendered and all inputs are
     * rendered with the disabled attribute.
     */
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {

        super.encodeBegin(context, component);

        if (!component.isRendered()) {
            return;
        }

        ResponseWriter writer = context.getResponseWriter();

        UISelectionList comp = (UISelectionList) component;
        ISelectionListBean bean = comp.getLogicModel();

        // The form and client ids are JS-encoded because they are placed inside double-quoted
        // JavaScript string literals in the event handlers. HTML attributes use the plain
        // clientId. Outside a form, the form id passed here is null.
        String encodedFormClientId = Encoder.encodeJS(getParentFormClientId(context, component));
        String clientId = comp.getClientId(context);
        String encodedClientId = Encoder.encodeJS(comp.getClientId(context));
        boolean disabled = isDisabled(comp);
        boolean singleSelection = comp.isSingleSelection();
        // getString() throws MissingResourceException when a key used below (LabelLookForColon,
        // LabelFindNow, LabelClear) is absent from this bundle, its locale and its parents.
        ResourceBundle bundle = ResourceBundle.getBundle(DEFAULT_BUNDLE, context.getViewRoot().getLocale());

        writer.startElement("div", comp);
        writer.writeAttribute("id", clientId, "clientId");

        String onSelectionChange = Util.getRendererAttribute(comp, "onSelectionChange");
        if (null != onSelectionChange) {
            writer.writeAttribute("onSelectionChange", onSelectionChange, "onSelectionChange");
        }

        // Hidden fields storing the list of all available and all selected items
        renderHiddenField(writer, comp, clientId + ':' + CLIENTID_AVAILABLE_ITEMS_FIELD, "");
        renderHiddenField(writer, comp, clientId + ':' + CLIENTID_SELECTED_ITEMS_FIELD, "");

        // Hidden fields storing what the user wants to navigate to
        renderHiddenField(writer, comp, clientId + ':' + CLIENTID_NEW_PAGE_STRING, "");
        renderHiddenField(writer, comp, clientId + ':' + CLIENTID_NEW_PAGE_NUMBER, "");

        // To perform triggers on selection list
        renderHiddenField(writer,comp,clientId + ':' + CLIENTID_ACTION_TO_INVOKE, "");

        // Marks this component as submitted; decode() checks for this parameter
        renderHiddenField(writer, comp, clientId, clientId);

        // First, render the available categories of the selection list, or hide the current
        // value of the category if no category is available. The current value of the category needs
        // to be persisted in a hidden field.

        List allCategories = comp.getAllCategories();
        // A null or empty category list renders no radios. decode() then finds no category
        // parameter and keeps the current mask.
        if ((null != allCategories) && (allCategories.size() > 0)) {

            writer.startElement("div", comp);

            String radioName = clientId + ':' + CLIENTID_ALL_CATEGORIES;
            int category_index = 0;
            for (Iterator iter = allCategories.iterator(); iter.hasNext(); category_index++) {

                ISelectionListBean.ICategoryItem categoryItem = (ISelectionListBean.ICategoryItem) iter.next();
                int mask = categoryItem.getMask();
                // Ids get the 0-based position, so each radio and its label pair up uniquely,
                // while all radios share radioName.
                String categoryClientId = clientId + ':' + CLIENTID_ALL_CATEGORIES + ':' + category_index;

                renderCategoryRadio(
                    context,
                    comp,
                    categoryClientId,
                    radioName,
                    String.valueOf(mask),
                    categoryItem.getText(),
                    (comp.getCategoryMask() == mask),
                    disabled);

                renderSpacer(writer, comp);
            }

            writer.endElement("div");

        } else {

            // If no categories available, remember the last value of the selected category in a hidden field
            renderHiddenField(writer, comp, clientId + ':' + CLIENTID_DEFAULT_CATEGORY_MASK,  new Integer(comp.getCategoryMask()).toString());
        }

        // ---------------------------------------------------------------------------------------
        // Render the search box only if it is enabled on the component
        // ---------------------------------------------------------------------------------------
        if (comp.getShowSearch()) {

            writer.startElement("div", comp);

            String lookForLabel = Util.getRendererAttribute(comp, "lookForLabel");
            if (null == lookForLabel) {
                lookForLabel = bundle.getString("LabelLookForColon");
            }

            writer.writeText(lookForLabel, null);
            renderSpacer(writer, comp);

            // Both attributes are optional; when one is absent, no attribute is written and the
            // browser default applies.
            Integer maxLength = Util.getRendererIntegerAttribute(comp, "maxSearchTermLength");
            Integer size =  Util.getRendererIntegerAttribute(comp, "searchBoxSize");

            writer.startElement("input", comp);
            writer.writeAttribute("type", "text", null);
            writer.writeAttribute("name", clientId + ':' + CLIENTID_SEARCH, null);
            if (null != maxLength) {
                writer.writeAttribute("maxlength", maxLength, "maxSearchTermLength");
            }
            if (null != size) {
                writer.writeAttribute("size", size, "searchBoxSize");
            }
            writer.writeAttribute("value", nullToEmptyString(comp.getCommittedSearchTerm()), null);
            if (disabled) {
                writer.writeAttribute("disabled", "disabled", "disabled");
            }
            writer.endElement("input");
            renderSpacer(writer, comp);

            // Render the "Find it" button
            renderJSButton(
                writer,
                comp,
                null,
                bundle.getString("LabelFindNow"),
                "BOBJ_SelectionList_OnSearch(\"" + encodedFormClientId + "\", \"" + encodedClientId + "\")",
                null,
                disabled);
            renderSpacer(writer, comp);

            // Render the "Clear" button
            renderJSButton(
                writer,
                comp,
                null,
                bundle.getString("LabelClear"),
                "BOBJ_SelectionList_OnClearSearch(\"" + encodedFormClientId + "\", \"" + encodedClientId + "\")",
                null,
                disabled);
            renderSpacer(writer, comp);

            writer.endElement("div");
        }

        // ---------------------------------------------------------------------------------------
        // Now we begin rendering the structure of the selection table: the available list on
        // the left, the add/remove buttons in the middle and the selected list on the right.
        // ---------------------------------------------------------------------------------------

        writer.startElement("table", comp);
        writer.startElement("tr", comp);
        writer.startElement("td", comp);

        writer.startElement("table", comp);
        writer.writeAttribute("width", "100%", null);
        writer.startElement("tr", comp);
        writer.startElement("td", comp);

        // We render the title in the top left row
        writer.writeText(nullToEmptyString(Util.getRendererAttribute(comp, "availableTitle")), null);

        writer.endElement("td");

        writer.startElement("td", comp);
        writer.writeAttribute("align", "right", null);

        // We render the page index in the top right row, if switching pages is enabled
        if (comp.isPaging() && !disabled) {

            ISelectionListBean.IPageIndex pageIndex = bean.getPageIndex();

            List pages = pageIndex.getPageList();
            int selectedPage = pageIndex.getCurrentPageNumber();
            ISelectionListBean.ISinglePage prev_index = pageIndex.getPreviousIndex();
            ISelectionListBean.ISinglePage prev_page = pageIndex.getPreviousPage();
            ISelectionListBean.ISinglePage next_page = pageIndex.getNextPage();
            ISelectionListBean.ISinglePage next_index = pageIndex.getNextIndex();

            // The "<<" button to go to the previous index
            if (null != prev_index) {
                renderPageOperationButton(context, comp, prev_index, PAGENUM_PREVIOUS_INDEX, "<<", false);
            }

            // The "<" button to go to the previous page
            if (null != prev_page) {
                renderPageOperationButton(context, comp, prev_page, PAGENUM_PREVIOUS_PAGE, "<", false);
            }

            // The page index itself...
            int currentPage = 0;
            // Index entries are numbered from 0, and this number is sent back as the absolute
            // page. getCurrentPageNumber() must use the same 0-based count for the current page to
            // be highlighted.
            for (Iterator iter = pages.iterator(); iter.hasNext(); currentPage++) {
                ISelectionListBean.ISinglePage page = (ISelectionListBean.ISinglePage) iter.next();
                renderPageOperationButton(context, comp, page, currentPage, String.valueOf(currentPage), (currentPage == selectedPage));
            }

            // The ">" button to go to the next page
            if (null != next_page) {
                renderPageOperationButton(context, comp, next_page, PAGENUM_NEXT_PAGE, ">", false);
            }

            // The ">>" button to go to the next index
            if (null != next_index) {
                renderPageOperationButton(context, comp, next_index, PAGENUM_NEXT_INDEX, ">>", false);
            }
        }

        writer.endElement("td");
        writer.endElement("tr");

        writer.endElement("table");
        writer.endElement("td");
        writer.startElement("td", comp);

        // We don't do anything in the top middle row
        renderSpacer(writer, comp);
        writer.endElement("td");

        // We do render the title in the top right row if allowed
        if (!singleSelection) {
            writer.startElement("td", comp);
            String selectedTitle = Util.getRendererAttribute(comp, "selectedTitle");
            writer.writeText(nullToEmptyString(selectedTitle), null);
            writer.endElement("td");
         }

        writer.endElement("tr");

        // Get the selection box width and size from the renderer attributes
        String styleWidth = Util.getRendererAttribute(comp, "selectionBoxWidth");
        String styleMinWidth = Util.getRendererAttribute(comp, "selectionBoxMinWidth");
        Integer size = Util.getRendererIntegerAttribute(comp, "selectionBoxSize");

        writer.startElement("tr", comp);
        writer.startElement("td", comp);
        writer.writeAttribute("valign", "top", null);
        writer.startElement("select", comp);

        // The auto-width class is used only when the list has items.
        if (bean.getAvailableObjects().size() > 0) {
            writer.writeAttribute("class", "selectListBoxAutoWidth", null);
        } else {
            writer.writeAttribute("class", "selectListBox", null);
        }
        writer.writeAttribute("id", clientId + ':' + CLIENTID_AVAILABLE_LIST, null);
        if (!singleSelection) writer.writeAttribute("multiple", "multiple", null);

        {
            // Add the appropriate handler to enable buttons...
            String jsOnChangeHandler;
            if (singleSelection) {
                jsOnChangeHandler = "BOBJ_SelectionList_OnSingleSelectionListHighlightChange";
            } else {
                jsOnChangeHandler = "BOBJ_SelectionList_OnListHighlightChange";
            }

            writer.writeAttribute(
                "onchange",
                jsOnChangeHandler + "(\"" + encodedClientId + "\"); return true;",
                null);
        }

        // Set the style of the select box, if both a style width and a minwidth were specified,
        // or just used the width or minwidth parameter otherwise
        if (null != styleWidth && null != styleMinWidth) {
            writer.writeAttribute("style", "width: " + styleWidth + "; min-width: " + styleMinWidth, null);
        }  else if (null != styleWidth) {
            writer.writeAttribute("style", "width: " + styleWidth, null);
        } else if (null != styleMinWidth) {
            writer.writeAttribute("style", "min-width: " + styleMinWidth, null);
        }

        // Set the size of the select box, if it was indeed specified
        if (null != size) {
            writer.writeAttribute("size", size, null);
        }

        // Mark the listbox as disabled if the component is disabled
        if (disabled) {
            writer.writeAttribute("disabled", "disabled", "disabled");
        }

        // In single mode, the first selected object, if there is one, is shown as the highlighted
        // option of the available list. Any other selected objects are not shown.
        ISelectionListBean.IObjectItem theOnlySingleSelection = null;
        if (singleSelection) {
            List selectedObjs = bean.getSelectedObjects();
            if (selectedObjs.size() > 0) {
                theOnlySingleSelection = (ISelectionListBean.IObjectItem) selectedObjs.get(0);
            }
        }

        for (Iterator iter = bean.getAvailableObjects().iterator(); iter.hasNext();) {
            ISelectionListBean.IObjectItem item = (ISelectionListBean.IObjectItem) iter.next();

            writer.startElement("option", comp);
            // Each option value is the escapeObjectItem() string of its item.
            writer.writeAttribute("value", escapeObjectItem(item), null);
            if (null != theOnlySingleSelection) {
                if (UISelectionList.areObjectItemsEqual(item, theOnlySingleSelection)) {
                    writer.writeAttribute("selected", "selected", null);
                }
            }
            writer.writeText(item.getText(), null);
            writer.endElement("option");
        }

        writer.endElement("select");
        writer.endElement("td");

        writer.startElement("td", comp);

        if (!singleSelection) {
            // Render the add/add all/remove/remove all buttons if in 'multiple' mode
            writer.writeAttribute("align", "center", null);
            writer.writeAttribute("valign", "middle", null);

            writer.startElement("table", comp);

            // Add button...
            writer.startElement("tr", comp);
            writer.startElement("td", comp);
            writer.writeAttribute("align", "center", null);

            {
                String addButtonClientId = clientId + ':' + CLIENTID_ADD_BUTTON;

                renderJSButton(
                    writer,
                    comp,
                    addButtonClientId,
                    ">",
                    "BOBJ_SelectionList_OnAdd(\"" + encodedClientId + "\")",
                    "50px",
                    disabled);
            }

            writer.endElement("td");
            writer.endElement("tr");

            // Add all button...
            writer.startElement("tr", comp);
            writer.startElement("td", comp);
            writer.writeAttribute("align", "center", null);

            {
                String addAllButtonClientId = clientId + ':' + CLIENTID_ADD_ALL_BUTTON;

                renderJSButton(
                    writer,
                    comp,
                    addAllButtonClientId,
                    ">>",
                    "BOBJ_SelectionList_OnAddAll(\"" + encodedClientId + "\")",
                    "50px",
                    disabled);
            }

            writer.endElement("td");
            writer.endElement("tr");

            // Remove button...
            writer.startElement("tr", comp);
            writer.startElement("td", comp);
            writer.writeAttribute("align", "center", null);

            {
                String removeButtonClientId = clientId + ':' + CLIENTID_REMOVE_BUTTON;

                renderJSButton(
                    writer,
                    comp,
                    removeButtonClientId,
                    "<",
                    "BOBJ_SelectionList_OnRemove(\"" + encodedClientId + "\")",
                    "50px",
                    disabled);
            }

            writer.endElement("td");
            writer.endElement("tr");

            // Remove all button...
            writer.startElement("tr", comp);
            writer.startElement("td", comp);
            writer.writeAttribute("align", "center", null);

            {
                String removeAllButtonClientId = clientId + ':' + CLIENTID_REMOVE_ALL_BUTTON;

                renderJSButton(
                    writer,
                    comp,
                    removeAllButtonClientId,
                    "<<",
                    "BOBJ_SelectionList_OnRemoveAll(\"" + encodedClientId + "\")",
                    "50px",
                    disabled);
            }

            writer.endElement("td");
            writer.endElement("tr");

            writer.endElement("table");

        } else {

            // Not rendering the add/add all/remove/remove all buttons if in 'single' mode
            renderSpacer(writer, comp);
        }

        writer.endElement("td");

        if (!singleSelection) {

            writer.startElement("td", comp);
            writer.writeAttribute("valign", "top", null);
            writer.startElement("select", comp);

            if (bean.getSelectedObjects().size() > 0) {
                writer.writeAttribute("class", "selectListBoxAutoWidth", null);
            } else {
                writer.writeAttribute("class", "selectListBox", null);
            }

            writer.writeAttribute("id", clientId + ':' + CLIENTID_SELECTED_LIST, null);
            writer.writeAttribute("multiple", "multiple", null);
            writer.writeAttribute("onchange", "BOBJ_SelectionList_OnListHighlightChange(\"" + encodedClientId + "\"); return true;", null);

            // Set the style of the select box, if both a style width and a minwidth were specified,
            // or just used the width or minwidth parameter otherwise
            if (null != styleWidth && null != styleMinWidth) {
                writer.writeAttribute("style", "width: " + styleWidth + "; min-width: " + styleMinWidth, null);
            }  else if (null != styleWidth) {
                writer.writeAttribute("style", "width: " + styleWidth, null);
            } else if (null != styleMinWidth) {
                writer.writeAttribute("style", "min-width: " + styleMinWidth, null);
            }

            // Set the size of the select box, if it was indeed specified
            if (null != size) {
                writer.writeAttribute("size", size, null);
            }

            // Mark the listbox as disabled if the component is disabled
            if (disabled) {
                writer.writeAttribute("disabled", "disabled", "disabled");
            }

            for (Iterator iter = bean.getSelectedObjects().iterator(); iter.hasNext();) {

                ISelectionListBean.IObjectItem item = (ISelectionListBean.IObjectItem) iter.next();

                writer.startElement("option", comp);
                writer.writeAttribute("value", escapeObjectItem(item), null);
                writer.writeText(item.getText(), null);
                writer.endElement("option");
            }

            writer.endElement("select");
            writer.endElement("td");
        }

        writer.endElement("tr");

        // End the outer table
        writer.endElement("table");

        // Finally, end the element representing the entire UISelectionList rendering
        writer.endElement("div");
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Renders the JavaScript that implements the client side logic and initializes
     * the selection list.
     */
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {

        super.encodeEnd(context, component);

        if (!component.isRendered()) {
            return;
        }

        ResponseWriter writer = context.getResponseWriter();

        UISelectionList comp = (UISelectionList) component;

        String encodedFormClientId = Encoder.encodeJS(getParentFormClientId(context, component));
        String encodedClientId = Encoder.encodeJS(component.getClientId(context));
        boolean disabled = isDisabled(comp);
        boolean singleSelection = comp.isSingleSelection();

        // Include the common JavaScript that implements this component's behaviour
        writer.startElement("script", component);
        writer.writeAttribute("type", "text/javascript", null);

        // Write the script file corresponding to this selection list control
        Util.renderJSFile(writer, this, RESOURCE_JS);

        // The library script is closed before the calls below, which need its functions to be
        // defined already.
        writer.endElement("script");
        writer.startElement("script", component);
        writer.writeAttribute("type", "text/javascript", null);

        // Set up the JS global variables for the name of the form and the ID of the control -
        // to enable the involved JS functions infer the parent form and control names
        writer.write(MessageFormat.format("var curFormName = \"{0}\";", encodedFormClientId));
        // These are page-level globals that every later selection list reassigns. The calls below
        // must therefore run right here to see this list's ids.
        writer.write(MessageFormat.format("var curMainClientId = \"{0}\";", encodedClientId));

        // Refresh the available and selected lists in the selection list, so that
        // Javascript-based operations can be performed without going back to the server.
        if (singleSelection) {
            writer.write("BOBJ_SelectionList_OnAvailableListChange(curMainClientId);");
            writer.write("BOBJ_SelectionList_OnSingleSelectionListHighlightChange(curMainClientId);");
        } else {
            writer.write("BOBJ_SelectionList_OnListChange(curMainClientId);");
            // In multiple mode, the highlight refresh is skipped when the list is disabled; in
            // single mode it always runs.
            if (!disabled) {
                writer.write("BOBJ_SelectionList_OnListHighlightChange(curMainClientId);");
            }
        }

        // Initialization is ended last, after the list refresh calls.
        writer.write("BOBJ_SelectionList_EndInitialization(curMainClientId);");
        writer.endElement("script");
    }

    // ======================================================================================
    //   Helper functions
    // ======================================================================================

    /**
     * Returns true if the "disabled" renderer attribute of the selection list is set to true,
     * false otherwise.
     */
    protected boolean isDisabled(UISelectionList comp) {
        Boolean result = Util.getRendererBooleanAttribute(comp, "disabled");
        // A missing attribute counts as enabled.
        return (null == result) ? (false) : (result.booleanValue());
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Finds the client ID of the form containing the component passed as parameter. Null
     * is returned when no parent form is found.
     */
    protected static String getParentFormClientId(FacesContext context, UIComponent component) {

        for (UIComponent parent = component.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof UIForm) {
                return parent.getClientId(context);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Returns the string form of the object passed in, or an empty string if it is null.
     */
    protected static String nullToEmptyString(Object obj) {
        return (null == obj) ? ("") : (obj.toString());
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Returns a string equal to the original string, but with the characters '=', '&' and ','
     * replaced with the strings "=0", "=1" and "=2". This lets us use the comma and ampersand
     * characters to join and separate different elements.
     *
     * '=' is replaced first, so that escaped sequences can be told apart from the original text.
     */
    protected static String escape(String original) {
        // Example: "a=1,b" becomes "a=01,b" after the first step and "a=01=2b" at the end.
        // replaceAll() takes a regular expression, but none of these characters is special in one.
        return original.replaceAll("=", "=0").replaceAll("&", "=1").replaceAll(",", "=2");
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Reverses the operation of escape(): "=2", "=1" and "=0" are replaced back
     * with ',', '&' and '='.
     */
    protected static String unescape(String escaped) {
        // Sequences are replaced in the reverse order of escape(), with "=0" last. Replacing "=0"
        // first would turn the "=01" of an original "=1" into "=1", and then wrongly into '&'.
        // Example: "a=01=2b" gives "a=01,b" and then "a=1,b".
        return escaped.replaceAll("=2", ",").replaceAll("=1", "&").replaceAll("=0", "=");
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Escape the string so that we can store it in the hidden field. Unlike escape(),
     * nulls are stored as "&", and are re-created in unescapeAndRestoreNull().
     */
    protected static String escapeAndPersistNull(String original) {
        return (null == original) ? ("&") : (escape(original));
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Unescape the string again so that we get the original string.
     */
    protected static String unescapeAndRestoreNull(String escaped) {
        // Only the exact string "&" means null. escape() turns every '&' into "=1", so no escaped
        // non-null string can equal "&".
        return ("&".equals(escaped)) ? (null) : (unescape(escaped));
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Escape the whole object item into a comma separated string, so that it can be sent to the browser.
     */
    protected static String escapeObjectItem(ISelectionListBean.IObjectItem objectItem) {

        // The field order is category, id, subId, value, text, and unescapeObjectItem() reads the
        // fields by these positions. Category and id are not escaped and are read back with
        // Integer.parseInt. Text goes through escape(), so it must not be null. Example: category
        // 2, id 17, null subId, value "x,y" and text "A&B" give "2,17,&,x=2y,A=1B".
        StringBuffer result = new StringBuffer();
        result.append(objectItem.getCategory()).append(',');
        result.append(objectItem.getId()).append(',');
        result.append(escapeAndPersistNull(objectItem.getSubId())).append(',');
        result.append(escapeAndPersistNull(objectItem.getValue())).append(',');
        result.append(escape(objectItem.getText()));
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Reverses the operation of escapeObjectItem(): The escaped object item is converted back
     * to the original object item.
     */
    protected static ISelectionListBean.IObjectItem unescapeObjectItem(UISelectionList comp, String escaped) {
        // Expects the five-field layout of escapeObjectItem(). A non-numeric category or id throws
        // NumberFormatException, which decode() catches.
        String[] splitted = escaped.split(",", -1);
        int category = Integer.parseInt(splitted[0]);
        int id = Integer.parseInt(splitted[1]);
        String subId = unescapeAndRestoreNull(splitted[2]);
        String value = unescapeAndRestoreNull(splitted[3]);
        String text = unescape(splitted[4]);
        return comp.createObjectItem(category, id, subId, value, text);
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Escapes a single page before sending it to the browser.
     */
    protected static String escapeSinglePage(ISelectionListBean.ISinglePage singlePage) {
        // Three fields in the order name, start, end, each of which may be null. Example: name
        // null, start "A" and end "C" give "&,A,C", which unescapeSinglePage() turns back into
        // null, "A" and "C".
        StringBuffer result = new StringBuffer();
        result.append(escapeAndPersistNull(singlePage.getName())).append(',');
        result.append(escapeAndPersistNull(singlePage.getStart())).append(',');
        result.append(escapeAndPersistNull(singlePage.getEnd()));
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Reverses the operation of escapeSinglePage(): The escaped single page is converted back to
     * the original single page.
     */
    protected static ISelectionListBean.ISinglePage unescapeSinglePage(UISelectionList comp, String escaped) {
        // Unlike list items, the page string is unescaped only once, field by field, after the
        // split.
        String[] splitted = escaped.split(",", -1);
        String name = unescapeAndRestoreNull(splitted[0]);
        String start = unescapeAndRestoreNull(splitted[1]);
        String end = unescapeAndRestoreNull(splitted[2]);
        return comp.createSinglePage(name, start, end);
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Converts an escaped selection list in a list of objects, by using the current implementation of
     * the ISelectionListBean interface.
     */
    protected static List decodeSelectionList(UISelectionList comp, String escaped) {
        // The string is split on '&' first, and each token is unescaped once before
        // unescapeObjectItem() splits it on ','. Each token must therefore hold an
        // escapeObjectItem() string that was escaped a second time, so that its '&' null markers
        // appear as "=1" and do not break this split. Empty tokens are skipped, so an empty string
        // yields an empty list.
        String[] splitted = escaped.split("&");
        List result = new ArrayList(splitted.length);

        for (int i = 0; i < splitted.length; i++) {
            String escapedToken = splitted[i];
            String token = unescape(escapedToken);
            if (token.length() > 0) {
                result.add(unescapeObjectItem(comp, token));
            }
        }

        return result;
    }

    // ---------------------------------------------------------------------------------------
    //   Writes a non-breaking space to the stream
    // ---------------------------------------------------------------------------------------

    protected static void renderSpacer(ResponseWriter writer, UISelectionList comp) throws IOException {
        // Written raw with write(), so the entity reaches the output as is; writeText() would
        // escape the '&'.
        writer.write("&nbsp;");
    }

    // ---------------------------------------------------------------------------------------
    //   Writes the definition of a hidden field to the stream
    // ---------------------------------------------------------------------------------------

    protected static void renderHiddenField(ResponseWriter writer, UIComponent component, String name, String value) throws IOException {
        // The field name is used as both id and name; decode() reads the field by name.
        writer.startElement("input", component);
        writer.writeAttribute("type", "hidden", null);
        writer.writeAttribute("id", name, null);
        writer.writeAttribute("name", name, null);
        writer.writeAttribute("value", value, null);
        writer.endElement("input");
    }

    // ---------------------------------------------------------------------------------------

    protected static void renderJSButton(
        ResponseWriter writer,
        UISelectionList comp,
        String id,
        String text,
        String onClick,
        String width,
        boolean disabled)
        throws IOException {

        writer.startElement("input", comp);
        writer.writeAttribute("type", "button", null);

        if (id != null) {
            writer.writeAttribute("id", id, null);
        }

        writer.writeAttribute("value", text, null);
        writer.writeAttribute("class", "inputButton", null);
        // The handler is followed by "; return false;", so onClick must be an expression or
        // statement that can stand before it. Returning false keeps the click to the script alone.
        writer.writeAttribute("onclick", onClick + "; return false;", null);
        if (null != width) {
            writer.writeAttribute("style", "width: " + width, null);
        }
        if (disabled) {
            writer.writeAttribute("disabled", "disabled", "disabled");
        }
        writer.endElement("input");
    }

    // ---------------------------------------------------------------------------------------

    protected static void renderCategoryRadio(
        FacesContext context,
        UIComponent component,
        String id,
        String name,
        String value,
        String label,
        boolean checked,
        boolean disabled)
        throws IOException {

        ResponseWriter writer = context.getResponseWriter();

        String encodedFormClientId = Encoder.encodeJS(getParentFormClientId(context, component));
        String encodedClientId = Encoder.encodeJS(component.getClientId(context));

        writer.startElement("span", component);
        writer.startElement("input", component);
        writer.writeAttribute("type", "radio", null);
        writer.writeAttribute("id", id, null);
        writer.writeAttribute("name", name, null);
        writer.writeAttribute("value", value, null);
        writer.writeAttribute(
            "onclick",
            "BOBJ_SelectionList_OnCategoryChange(\"" + encodedFormClientId + "\", \"" + encodedClientId + "\", this); return true;",
             null);

        if (checked) {
            writer.writeAttribute("checked", "checked", null);
        }
        if (disabled) {
            writer.writeAttribute("disabled", "disabled", null);
        }
        writer.endElement("input");

        writer.startElement("label", component);
        writer.writeAttribute("for", id, null);
        writer.writeText(label, null);
        writer.endElement("label");

        writer.endElement("span");
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Writes a link that switches the selection list to the given page. <code>pageNumber</code> is
     * either an absolute page number or one of the PAGENUM_* constants.
     */
    protected static void renderPageOperationButton(
        FacesContext context,
        UISelectionList comp,
        ISelectionListBean.ISinglePage singlePage,
        int pageNumber,
        String defaultTitle,
        boolean selected)
        throws IOException {

        ResponseWriter writer = context.getResponseWriter();

        String encodedFormClientId = Encoder.encodeJS(getParentFormClientId(context, comp));
        String encodedClientId = Encoder.encodeJS(comp.getClientId(context));

        String encodedPageString = Encoder.encodeJS(escapeSinglePage(singlePage));

        writer.startElement("a", comp);
        // href "#" makes the element a link, and the handler's "return false" keeps the browser
        // from following it. The page number is inserted as an unquoted JavaScript number.
        writer.writeAttribute("href", "#", null);
        writer.writeAttribute(
            "onclick",
            "BOBJ_SelectionList_OnPageChange(\"" + encodedFormClientId + "\", \"" + encodedClientId + "\", \"" + encodedPageString + "\", " + pageNumber + "); return false;",
            null);

        // The selected page is wrapped in a span that carries the optional selectedPageStyleClass.
        if (selected) {
            writer.startElement("span", comp);
            String selectedPageStyleClass = Util.getRendererAttribute(comp, "selectedPageStyleClass");
            if (null != selectedPageStyleClass) {
                writer.writeAttribute("class", selectedPageStyleClass, "selectedPageStyleClass");
            }
        }

        // Decide if the text of the button should be the name of the page returned by the
        // ISelectionListBean, or if it should be the defaultTitle passed
        String title = singlePage.getName();
        // A page without a name shows defaultTitle, such as "<" or its index position.
        title = (null == title) ? (defaultTitle) : (title);

        // Finally, render the title into the link
        writer.writeText(title, null);

        if (selected) {
            writer.endElement("span");
        }

        writer.endElement("a");
        renderSpacer(writer, comp);
    }
}
