package com.torvevia.actionservices.struts;

import org.apache.struts.action.ActionForm;

/**
 * Custom action form.
 *
 */
public class CustomActionForm extends ActionForm {

    /**
     * SetSession
     *
     * @param session String
     */    
    public void setSession(String session) {
        this.m_session = session;
    }

    /**
     * getSession
     *
     * @return String
     */    
    public String getSession() {
        return m_session;
    }

    /**
     * setAppKind
     *
	 * @param appKind String
     */    
    public void setAppKind(String appKind) {
        this.m_appKind = appKind;
    }

    /**
     * getAppKind
     *
     * @return String
     */    
    public String getAppKind() {
        return m_appKind;
    }

    /**
     * setTempObjId
     *
	 * @param tempObjId int
     */    
    public void setTempObjId(int tempObjId) {
        this.m_tempObjId = tempObjId;
    }

    /**
     * getTempObjId
     *
     * @return int
     */    
    public int getTempObjId() {
        return m_tempObjId;
    }

    /**
     * setApplicationService
     *
	 * @param applicationService String
     */    
    public void setApplicationService(String applicationService) {
        this.m_applicationService = applicationService;
    }

    /**
     * getApplicationService
     *
     * @return String
     */    
    public String getApplicationService() {
        return m_applicationService;
    }

    /**
     * populateFromForm
     *
	 * @param oldForm CustomActionForm
     */    
    public void populateFromForm(CustomActionForm oldForm) {
        // Copies all four fields, so oldForm must not be null. Any field added to this form has to
        // be copied here as well.
        m_session = oldForm.getSession();
        m_appKind = oldForm.getAppKind();
        m_tempObjId = oldForm.getTempObjId();
        m_applicationService = oldForm.getApplicationService();
    }


    private String m_session;
    private String m_appKind;
    /**
     * This is 0 until setTempObjId is called, and an unset value cannot be told apart from an
     * explicit 0.
     */
    private int m_tempObjId;
    private String m_applicationService;
}
