/*
 * Runs the admin page for SOAP settings, and gives other code the `isSOAPEnabled` check. A
 * `doTest` request sends the posted text through the normal request chain as a SOAP call and shows
 * the reply. A `submit` or `generateWSDL` request saves the checkbox and text settings into the
 * server configuration and reloads the global properties. `generateWSDL` then also returns the
 * WSDL document as a raw HTTP response. Finally the stored values are put back into the form.
 */
package com.other;

import java.util.Properties;

public class AdminSoap implements Action  {

	public void process(Request req) {

		  try {

        if (req.mLongTerm.get("ADMIN") == null) {
          req.mCurrent.put("page", "com.other.error");
          req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
          return;
        }

        // The test builds a separate request from the posted text and runs it through the full
        // handler chain. Its `SOAP` result is then shown, HTML-escaped, as the message of the
        // error page. If the result is missing or escaping throws, the "No SOAP response?" message
        // set first stays.
        if (req.mCurrent.get("doTest") != null) {
          Request tempReq = SoapHandler.
              handleSoapRequest(req.getAttribute("doTest"),
                                "SOAPTEST",
                                (ClientStruct)req.mLongTerm.get("ClientStruct"));

          HttpHandler.getInstance().processChain(tempReq);
          req.mCurrent.put("page", "com.other.error");

          req.mCurrent.put("errorMessage", "No SOAP response?");
          try {
            req.mCurrent.put("errorMessage", ModifyBug.escapeHTML((String)tempReq.mCurrent.get("SOAP"), tempReq, true));
          }
          catch (Exception ex) {
            //ignore
          }
          return;

        }

        AdminMenu.getAdminSelectMenu(req);

        Properties props = ContextManager.getGlobalProperties(req);

        // WSDL generation saves the posted settings first, so the document is built after the
        // current form values are stored.
        if (req.mCurrent.get("generateWSDL") != null || req.mCurrent.get("submit") != null) {

          if (req.mCurrent.get("enableSOAP") != null) {
            props.put("enableSOAP", "1");
          }
          else {
            props.remove("enableSOAP");
          }

          if (req.mCurrent.get("soapSendRedundant") != null) {
            props.put("soapSendRedundant", "1");
          }
          else {
            props.remove("soapSendRedundant");
          }

          if (req.mCurrent.get("restrictSOAPLogin") != null) {
            props.put("restrictSOAPLogin", "1");
          }
          else {
            props.remove("restrictSOAPLogin");
          }

          String restrict = (String)req.mCurrent.get("restrictSOAP");
          // An empty field counts as unset and removes the key, so a stored restriction or charset
          // is never an empty string.
          if (restrict != null && restrict.length() > 0) {
            props.put("restrictSOAP", restrict);
          }
          else {
            props.remove("restrictSOAP");
          }

          String charset = (String)req.mCurrent.get("soapcharset");
          if (charset != null && charset.length() > 0) {
              props.put("soapcharset", charset);
          }
          else {
              props.remove("soapcharset");
          }

          ContextManager.getConfigInfo(req).
              updateHashtable(ConfigInfo.SERVER, props);
          // After the configuration table is updated, the global properties are refreshed so the
          // change is seen without a restart.
          ContextManager.getInstance().setGlobalProperties();

        }

        if (req.mCurrent.get("generateWSDL") != null) {
          String ret = SoapHandler.generateWSDL("FIT");
          // `RAW` holds a complete HTTP response: status, headers and body. It is sent as a
          // downloadable `text/xml` file in place of the page, and `Content-Length` is the length
          // of the WSDL string.
          String resp = HttpHandler.HTTP_OK +
              "Content-Type: text/xml\r\nContent-Disposition: filename=FastBugTrack.wsdl\r\n"+
              "Content-Length: "+ret.length()+"\r\n\r\n";
          req.mCurrent.put("RAW", resp + ret);
        }

        if (props.get("enableSOAP") != null) {
          req.mCurrent.put("enableSOAPChecked", "CHECKED");
        }

        if (props.get("soapSendRedundant") != null) {
          req.mCurrent.put("soapSendRedundantChecked", "CHECKED");
        }

        if (props.get("restrictSOAPLogin") != null) {
          req.mCurrent.put("restrictSOAPLoginChecked", "CHECKED");
        }

        if (props.get("restrictSOAP") != null) {
          req.mCurrent.put("restrictSOAP", props.get("restrictSOAP"));
        }

        if (props.get("soapcharset") != null) {
          req.mCurrent.put("soapcharset", props.get("soapcharset"));
        }


		}
		catch (Exception e) {
			ExceptionHandler.handleException(e);
			req.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
		}
	}

  /**
   * Only the presence of `enableSOAP` in the request's context properties counts, whatever its
   * value.
   */
  public static boolean isSOAPEnabled (Request r) {

    Properties props = ContextManager.getGlobalProperties(r);
    if (props.get("enableSOAP") != null) {
      return true;
    }
    return false;

  }


}
