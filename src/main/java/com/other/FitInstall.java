package com.other;

public class FitInstall implements Action, SecurityOverride
{
    @Override
    public void process (Request req)
    {
        // With a preset template, the choice page is skipped and the chain goes straight on to
        // FitInstallTemplate. The lists below are only built when the user has to choose.
        if (ServerConstants.CHOOSETEMPLATE.length () > 0) {
            req.mCurrent.put ("template", ServerConstants.CHOOSETEMPLATE); //  set the default template to use
            req.mCurrent.put ("page", "com.other.FitInstallTemplate");

            HttpHandler.getInstance ().processChain (req);
            return;
        }
        
        req.mCurrent.put ("availableTemplateList", AdminContext.getTemplateList (req)); // Put list of template files in a combobox on the page
        req.mCurrent.put ("availableModuleList", AdminContext.getModuleList (req)); // Put the available modules in the page
    }
}
