// Calendar control (CalendarRenderer). The renderer writes the state constants and strings
// before this file, and each calendar's day states, date groups and classes after it.
// Changes are kept in the hidden field <clientId>_dayStates as "day:state" entries joined by
// ";", with "|id,id" after a removed day that belongs to recurring groups, which are removed too.

var _BOBJ_Calendar_dayStates = new Object();
var _BOBJ_Calendar_groupInfo = new Object();
var _BOBJ_Calendar_classes_dayCell = new Object();
var _BOBJ_Calendar_classes_markedDay = new Object();
var _BOBJ_Calendar_classes_unmarkedDay = new Object();
var _BOBJ_Calendar_classes_newmarkedDay = new Object();

function _BOBJ_Calendar_GroupInfo(id, recurring, description)
{
    return { id: id, recurring: recurring, description: description };
}

function _BOBJ_Calendar_isMarked(state)
{
    return state == _BOBJ_Calendar_state_RUN || state == _BOBJ_Calendar_state_RUNADDED;
}

// The recurring groups of a day, as given by the renderer.
function _BOBJ_Calendar_recurringGroups(clientId, day)
{
    var result = [];
    var info = _BOBJ_Calendar_groupInfo[clientId];
    var groups = info ? info[day] : null;
    if (groups)
    {
        for (var i = 0; i < groups.length; i++)
        {
            if (groups[i].recurring) result.push(groups[i]);
        }
    }
    return result;
}

// Marks or unmarks the given days. Unmarking a run day of a recurring group asks first, since
// the whole group is removed with it.
function _BOBJ_Calendar_setMarked(clientId, days, marked)
{
    var states = _BOBJ_Calendar_dayStates[clientId];
    var i;
    if (!marked)
    {
        var seen = new Object();
        var names = [];
        for (i = 0; i < days.length; i++)
        {
            if (states[days[i]] != _BOBJ_Calendar_state_RUN) continue;
            var groups = _BOBJ_Calendar_recurringGroups(clientId, days[i]);
            for (var j = 0; j < groups.length; j++)
            {
                if (!seen[groups[j].id])
                {
                    seen[groups[j].id] = true;
                    names.push(groups[j].description);
                }
            }
        }
        if (names.length > 0 && !confirm(_BOBJ_Calendar_strings_removeGroup.replace("{0}", names.join(", "))))
        {
            return;
        }
    }
    for (i = 0; i < days.length; i++)
    {
        var day = days[i];
        var state = states[day];
        if (marked)
        {
            if (state == _BOBJ_Calendar_state_NOTRUN) state = _BOBJ_Calendar_state_RUNADDED;
            else if (state == _BOBJ_Calendar_state_RUNREMOVED) state = _BOBJ_Calendar_state_RUN;
        }
        else
        {
            if (state == _BOBJ_Calendar_state_RUN) state = _BOBJ_Calendar_state_RUNREMOVED;
            else if (state == _BOBJ_Calendar_state_RUNADDED) state = _BOBJ_Calendar_state_NOTRUN;
        }
        states[day] = state;
        _BOBJ_Calendar_paintDay(clientId, day);
    }
    _BOBJ_Calendar_storeStates(clientId);
}

function _BOBJ_Calendar_paintDay(clientId, day)
{
    var cell = document.getElementById(clientId + "_" + day);
    if (!cell) return;
    var state = _BOBJ_Calendar_dayStates[clientId][day];
    var stateClasses = null;
    if (state == _BOBJ_Calendar_state_RUN) stateClasses = _BOBJ_Calendar_classes_markedDay;
    else if (state == _BOBJ_Calendar_state_RUNADDED) stateClasses = _BOBJ_Calendar_classes_newmarkedDay;
    else if (state == _BOBJ_Calendar_state_RUNREMOVED) stateClasses = _BOBJ_Calendar_classes_unmarkedDay;

    var classes = [];
    if (_BOBJ_Calendar_classes_dayCell[clientId]) classes.push(_BOBJ_Calendar_classes_dayCell[clientId]);
    if (stateClasses && stateClasses[clientId]) classes.push(stateClasses[clientId]);
    cell.className = classes.join(" ");

    var links = cell.getElementsByTagName("a");
    if (links.length > 0)
    {
        links[0].title = _BOBJ_Calendar_isMarked(state) ? _BOBJ_Calendar_strings_clickToDeselect : _BOBJ_Calendar_strings_clickToSelect;
    }
}

function _BOBJ_Calendar_storeStates(clientId)
{
    var states = _BOBJ_Calendar_dayStates[clientId];
    var entries = [];
    for (var day = 1; day < states.length; day++)
    {
        if (states[day] == _BOBJ_Calendar_state_RUNADDED)
        {
            entries.push(day + ":" + states[day]);
        }
        else if (states[day] == _BOBJ_Calendar_state_RUNREMOVED)
        {
            var groups = _BOBJ_Calendar_recurringGroups(clientId, day);
            var ids = [];
            for (var i = 0; i < groups.length; i++) ids.push(groups[i].id);
            entries.push(day + ":" + states[day] + (ids.length > 0 ? "|" + ids.join(",") : ""));
        }
    }
    document.getElementById(clientId + "_dayStates").value = entries.join(";");
}

// A click on a day.
function _BOBJ_Calendar_toggleDayCell(clientId, day)
{
    _BOBJ_Calendar_setMarked(clientId, [day], !_BOBJ_Calendar_isMarked(_BOBJ_Calendar_dayStates[clientId][day]));
}

// A click on a week (step 1) or a weekday column (step 7): the days first..last of the month
// are all marked, or all unmarked when they all are marked already.
function _BOBJ_Calendar_toggleCellGroup(clientId, first, last, step)
{
    var states = _BOBJ_Calendar_dayStates[clientId];
    var days = [];
    var allMarked = true;
    for (var day = first; day <= last && day < states.length; day += step)
    {
        days.push(day);
        if (!_BOBJ_Calendar_isMarked(states[day])) allMarked = false;
    }
    _BOBJ_Calendar_setMarked(clientId, days, !allMarked);
}
