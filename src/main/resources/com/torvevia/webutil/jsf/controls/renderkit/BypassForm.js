// BypassForm control (BypassFormRenderer): the form is hidden and is submitted by the page's
// own scripts; its HTML calls no function of this script.
