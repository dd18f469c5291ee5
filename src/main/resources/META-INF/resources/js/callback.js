// Client-action callbacks, loaded from <context path>/js/callback.js by the pages that
// ActionHelper writes (invokeActionCallback, onDoneOrCancelCallback). A host application
// handles a callback by defining caf_callback_<name> in its window or in a window that opened
// or frames this one; without one, these functions do the plain thing themselves.

// Finds the function of the given name in this window, its opener, or their parents.
function findCallback(name)
{
    if (!name) return null;
    var windows = [window];
    try
    {
        if (window.opener) windows.push(window.opener);
    }
    catch (e)
    {
    }
    for (var i = 0; i < windows.length; i++)
    {
        var win = windows[i];
        while (win)
        {
            try
            {
                if (typeof win[name] == "function") return win[name];
            }
            catch (e)
            {
                // a window of another origin
            }
            if (win == win.parent) break;
            win = win.parent;
        }
    }
    return null;
}

// Shows an action: the host's caf_callback_invokeAction, or else the action's page with the
// client-action parameters.
function invokeAction(url, actId, objIds, containerId, actionType, pageType, extraParams)
{
    var callback = findCallback("caf_callback_invokeAction");
    if (callback != null)
    {
        callback(url, actId, objIds, containerId, actionType, pageType, extraParams);
        return;
    }
    var params = [];
    if (actId) params.push("actId=" + encodeURIComponent(actId));
    if (objIds) params.push("objIds=" + encodeURIComponent(objIds));
    if (containerId) params.push("containerId=" + encodeURIComponent(containerId));
    if (extraParams) params.push(extraParams);
    window.location.href = url + (params.length == 0 ? "" : (url.indexOf("?") == -1 ? "?" : "&") + params.join("&"));
}

// Ends an action ("done" or "cancel"), with the dialog result map if any: the host's
// caf_callback_onDoneOrCancel, or else the window that shows the action is closed or left,
// and the page it came from is reloaded when the action is done.
function onDoneOrCancel(status, actionId, map)
{
    var callback = findCallback("caf_callback_onDoneOrCancel");
    if (callback != null)
    {
        callback(status, actionId, map);
        return;
    }
    if (window.opener)
    {
        if (status == "done") window.opener.location.reload();
        window.close();
    }
    else if (window.parent != window)
    {
        if (status == "done") window.parent.location.reload();
    }
    else
    {
        window.history.back();
    }
}

// For the page that holds the actions of an action set, one per frame: each action, when
// saved, calls submitNext on this page, which submits the next frame's form; after the last
// one the action set is done.
var caf_submitNextFrame = 0;

function submitNext()
{
    while (caf_submitNextFrame < window.frames.length)
    {
        var doc = window.frames[caf_submitNextFrame++].document;
        if (doc.forms.length > 0)
        {
            var form = doc.forms[0];
            for (var i = 0; i < form.elements.length; i++)
            {
                if (form.elements[i].type == "submit")
                {
                    form.elements[i].click();
                    return;
                }
            }
            form.submit();
            return;
        }
    }
    caf_submitNextFrame = 0;
    onDoneOrCancel("done", "");
}
