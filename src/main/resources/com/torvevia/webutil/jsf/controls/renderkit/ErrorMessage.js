// ErrorMessage control (ErrorMessageRenderer): shows the hidden region of the control.
function BOBJ_ErrorMessage_ShowControl(region)
{
    region.style.display = "block";
    region.style.visibility = "visible";
}
