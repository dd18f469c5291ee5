package com.torvevia.webutil.clientaction;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * Holds one user's preferences. Every field starts at its DEFAULT_ constant, so parsing only has
 * to apply overrides. The page-object limits are plain strings and are not checked to be numbers.
 * DEFAULT_TIMEZONE is read from the JVM default once, when the class loads.
 */
public class UserPreferenceData
	implements Serializable
{
  /**
   * Fixed so that instances serialized earlier can still be read. Changing it makes those
   * instances fail to deserialize.
   */
  private static final long serialVersionUID = -8877416941465530634L;

  /**
   * The default maximum objects per page in URE
   */
  public final static String DEFAULT_MAX_PAGE_OBJECTS_URE = "15";
  /**
   * The default maximum objects per page in the URE tree
   */
  public final static String DEFAULT_MAX_PAGE_OBJECTS_URE_TREE = "15";
  /**
   * The default maximum objects per page in Controls 
   */
  public final static String DEFAULT_MAX_PAGE_OBJECTS_CONTROL = "10";
  /**
   * The default timezone (obtain from the default system)
   */
  public final static String DEFAULT_TIMEZONE = TimeZone.getDefault().getID();
  /**
   * The default measuring unit
   */
  public final static String DEFAULT_MEASURING_UNIT = "inch";
  /**
   * The default filters visibility
   */
  public final static boolean DEFAULT_SHOWFILTERS = true;
  /**
   * Use SMTP from attribute when sending document based on a 'from' user
   */
  public final static boolean DEFAULT_SMTPFROM = true;
  /**
   * The default prompt flag for dirty data
   */
  public final static boolean DEFAULT_PROMPT_FOR_UNSAVED_DATA = true;
  
  // maximum page objects per page in URE
  private String Max_Page_Objects_Ure = DEFAULT_MAX_PAGE_OBJECTS_URE;

  // maximum page objects per page in URE Tree
  private String Max_Page_Objects_Ure_Tree = DEFAULT_MAX_PAGE_OBJECTS_URE_TREE;
  
// maximum page objects per page in Control
  private String Max_Page_Objects_Control = DEFAULT_MAX_PAGE_OBJECTS_CONTROL;
  
  //Timezone for the user.  
  private String TheTimeZone = DEFAULT_TIMEZONE;
  
  //Unit of measurement
  private String Measuring_Unit = DEFAULT_MEASURING_UNIT;

  // filters visibility
  private boolean ShowFilters = DEFAULT_SHOWFILTERS;

  // SMTP attribute for from
  private boolean SMTPFrom = DEFAULT_SMTPFROM;
  
  // prompt for unsaved data flag
  private boolean PromptForUnsavedData = DEFAULT_PROMPT_FOR_UNSAVED_DATA;

/**
 * Leaves every field at its default.
 */
public UserPreferenceData()
{
  super();
}

  public boolean isShowFilters() {
  	return ShowFilters;
  }

  public void setShowFilters(boolean showFilters) {
      ShowFilters = showFilters;
  }

  public boolean isSMTPFrom() {
      return SMTPFrom;
  }

  public void setSMTPFrom(boolean smtpFrom) {
  	SMTPFrom = smtpFrom;
  }

  /**
   * The string setters accept null. constructQueryParameterValue then leaves that key out, and
   * parsing puts the default back.
   */
  public String getMax_Page_Objects_Ure() {
  	return Max_Page_Objects_Ure;
  }

  public void setMax_Page_Objects_Ure(String max_Page_Objects_Ure) {
  	Max_Page_Objects_Ure = max_Page_Objects_Ure;
  }

  public String getMax_Page_Objects_Control() {
  	return Max_Page_Objects_Control;
  }

  public void setMax_Page_Objects_Control(String max_Page_Objects_Control) {
  	Max_Page_Objects_Control = max_Page_Objects_Control;
  }

  public String getTheTimeZone() {
  	return TheTimeZone;
  }

  public void setTheTimeZone(String theTimeZone) {
  	TheTimeZone = theTimeZone;
  }

  public String getMeasuring_Unit() {
  	return Measuring_Unit;
  }

  public void setMeasuring_Unit(String measuring_Unit) {
  	Measuring_Unit = measuring_Unit;
  }

  public String getMax_Page_Objects_Ure_Tree() {
    return Max_Page_Objects_Ure_Tree;
  }
  
  public void setMax_Page_Objects_Ure_Tree(String max_Page_Objects_Ure_Tree) {
    Max_Page_Objects_Ure_Tree = max_Page_Objects_Ure_Tree;
  }
  
  /**
   * Sets the flag that is used to determine if a prompt should be shown to the user if they attempt to navigate away
   * from a page that has unsaved data without first storing it
   * @param promptForUnsavedData the prompt flag for dirty data
   */
  public void setPromptForUnsavedData(boolean promptForUnsavedData) {
    // Written under the key "promptForUnsavedData" in the preference string.
    PromptForUnsavedData = promptForUnsavedData;
  }
  
  /**
   * Gets the flag that is used to determine if a prompt should be shown to the user if they attempt to navigate away
   * from a page that has unsaved data without first storing it
   * @return the prompt flag for dirty data
   */
  public boolean getPromptForUnsavedData() {
    return PromptForUnsavedData;
  }
    
}
