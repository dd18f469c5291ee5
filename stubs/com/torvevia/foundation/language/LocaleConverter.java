/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.torvevia.foundation.language;

/** Base of the project's locale conversions; the project calls none of its members. */
public class LocaleConverter {
}
