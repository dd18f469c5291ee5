// SelectionList control (SelectionListRenderer). Elements are named <clientId>:<name>. The hidden
// fields availableItems and selectedItems hold the option values of each list, each escaped
// once more ("=" as "=0", "&" as "=1", "," as "=2") and joined by "&"; actionToInvoke names
// the action a submit asks for (search, clearSearch, pageChange, categoryChange).

function BOBJ_SelectionList_Get(clientId, name)
{
    return document.getElementById(clientId + ":" + name);
}

function BOBJ_SelectionList_Escape(value)
{
    return value.replace(/=/g, "=0").replace(/&/g, "=1").replace(/,/g, "=2");
}

// The escaped values of the options of a list, all of them or only the highlighted ones.
function BOBJ_SelectionList_Values(list, onlySelected)
{
    var values = [];
    if (list)
    {
        for (var i = 0; i < list.options.length; i++)
        {
            if (!onlySelected || list.options[i].selected) values.push(BOBJ_SelectionList_Escape(list.options[i].value));
        }
    }
    return values.join("&");
}

function BOBJ_SelectionList_HasOptions(list, onlySelected)
{
    for (var i = 0; list && i < list.options.length; i++)
    {
        if (!onlySelected || list.options[i].selected) return true;
    }
    return false;
}

// Moves the (highlighted) options of one list to the end of the other.
function BOBJ_SelectionList_Move(clientId, fromName, toName, onlySelected)
{
    var from = BOBJ_SelectionList_Get(clientId, fromName);
    var to = BOBJ_SelectionList_Get(clientId, toName);
    for (var i = 0; i < from.options.length; )
    {
        var option = from.options[i];
        if (onlySelected && !option.selected)
        {
            i++;
            continue;
        }
        from.removeChild(option);
        option.selected = false;
        to.appendChild(option);
    }
    BOBJ_SelectionList_OnListChange(clientId);
    BOBJ_SelectionList_OnListHighlightChange(clientId);
}

// Runs the page's onSelectionChange script once the control is initialized.
function BOBJ_SelectionList_FireSelectionChange(clientId)
{
    var control = document.getElementById(clientId);
    var script = control.getAttribute("onSelectionChange");
    if (control.BOBJ_initialized && script)
    {
        new Function(script).call(control);
    }
}

function BOBJ_SelectionList_Submit(formClientId, clientId, action)
{
    BOBJ_SelectionList_Get(clientId, "actionToInvoke").value = action;
    document.getElementById(formClientId).submit();
}

function BOBJ_SelectionList_OnAdd(clientId)
{
    BOBJ_SelectionList_Move(clientId, "availableList", "selectedList", true);
}

function BOBJ_SelectionList_OnAddAll(clientId)
{
    BOBJ_SelectionList_Move(clientId, "availableList", "selectedList", false);
}

function BOBJ_SelectionList_OnRemove(clientId)
{
    BOBJ_SelectionList_Move(clientId, "selectedList", "availableList", true);
}

function BOBJ_SelectionList_OnRemoveAll(clientId)
{
    BOBJ_SelectionList_Move(clientId, "selectedList", "availableList", false);
}

// Multiple selection: both lists go into their hidden fields.
function BOBJ_SelectionList_OnListChange(clientId)
{
    BOBJ_SelectionList_Get(clientId, "availableItems").value = BOBJ_SelectionList_Values(BOBJ_SelectionList_Get(clientId, "availableList"), false);
    BOBJ_SelectionList_Get(clientId, "selectedItems").value = BOBJ_SelectionList_Values(BOBJ_SelectionList_Get(clientId, "selectedList"), false);
    BOBJ_SelectionList_FireSelectionChange(clientId);
}

// Single selection: the one list goes into availableItems.
function BOBJ_SelectionList_OnAvailableListChange(clientId)
{
    BOBJ_SelectionList_Get(clientId, "availableItems").value = BOBJ_SelectionList_Values(BOBJ_SelectionList_Get(clientId, "availableList"), false);
}

// Multiple selection: the buttons are enabled when they have something to move.
function BOBJ_SelectionList_OnListHighlightChange(clientId)
{
    var available = BOBJ_SelectionList_Get(clientId, "availableList");
    var selected = BOBJ_SelectionList_Get(clientId, "selectedList");
    BOBJ_SelectionList_Get(clientId, "addButton").disabled = !BOBJ_SelectionList_HasOptions(available, true);
    BOBJ_SelectionList_Get(clientId, "addAllButton").disabled = !BOBJ_SelectionList_HasOptions(available, false);
    BOBJ_SelectionList_Get(clientId, "removeButton").disabled = !BOBJ_SelectionList_HasOptions(selected, true);
    BOBJ_SelectionList_Get(clientId, "removeAllButton").disabled = !BOBJ_SelectionList_HasOptions(selected, false);
}

// Single selection: the highlighted option is the selection.
function BOBJ_SelectionList_OnSingleSelectionListHighlightChange(clientId)
{
    BOBJ_SelectionList_Get(clientId, "selectedItems").value = BOBJ_SelectionList_Values(BOBJ_SelectionList_Get(clientId, "availableList"), true);
    BOBJ_SelectionList_FireSelectionChange(clientId);
}

function BOBJ_SelectionList_EndInitialization(clientId)
{
    document.getElementById(clientId).BOBJ_initialized = true;
}

function BOBJ_SelectionList_OnSearch(formClientId, clientId)
{
    BOBJ_SelectionList_Submit(formClientId, clientId, "search");
}

function BOBJ_SelectionList_OnClearSearch(formClientId, clientId)
{
    document.getElementById(formClientId).elements[clientId + ":search"].value = "";
    BOBJ_SelectionList_Submit(formClientId, clientId, "clearSearch");
}

function BOBJ_SelectionList_OnCategoryChange(formClientId, clientId, radio)
{
    BOBJ_SelectionList_Submit(formClientId, clientId, "categoryChange");
}

function BOBJ_SelectionList_OnPageChange(formClientId, clientId, pageString, pageNumber)
{
    BOBJ_SelectionList_Get(clientId, "newPageString").value = pageString;
    BOBJ_SelectionList_Get(clientId, "newPageNumber").value = pageNumber;
    BOBJ_SelectionList_Submit(formClientId, clientId, "pageChange");
}
