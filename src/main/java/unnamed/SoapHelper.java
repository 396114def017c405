/*
 * Turns an incoming SOAP request into a Request, wraps response bodies in a SOAP envelope with
 * HTTP headers, and builds the WSDL that describes the service. parseSoapRequest first checks the
 * disableSOAP setting, then parses the XML and finds its Body element. It copies every named value
 * under Body into mCurrent through copyXmlValues, then picks page and command by searching
 * soapAction for an operation name. Error and fault replies go through toHttpResponse, which joins
 * envelopeStart, the body and envelopeEnd and counts the Content-Length. getWsdl puts the base URL
 * into the soapAction of each operation, and those operation names are the substrings
 * parseSoapRequest looks for.
 */
package unnamed;

import com.other.BugManager;
import com.other.ExceptionHandler;
import com.other.Export;
import com.other.Request;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

// Helper class to handle soap client requests.
public class SoapHelper
{

  // Utility method to handle part of the conversion from the incoming
  // soap request to a BugTrack Request.
  // Recursively find all fields that are in this xml node and add them
  // to the Request.
  private static void copyXmlValues(XmlNode xn, Request r)
  {
    // Only nodes with both a name and a value are copied. A container element with no value is
    // skipped itself, but its children are still visited below.
    if (xn.getName()!=null && xn.getValue()!=null)
    {
      String key = xn.getName();

      // When the same key is found more than once, all its values are collected
      // in a Vector stored in mCurrent under the "INTERNALV:" prefixed key.
      if (r.mCurrent.get(key)!=null)
      {
        // Get the old array of values, or create if it doesn't exist yet.
        Vector v = (Vector)r.mCurrent.get("INTERNALV:" + key);
        // On the first duplicate the Vector is seeded with the value already stored under the
        // plain key, so the earlier value is not lost. For example, mProject "A" then "B" gives
        // INTERNALV:mProject = [A, B], and a third "C" appends to make [A, B, C].
        if (v==null)
        {
          v = new Vector();
          v.addElement(r.mCurrent.get(key));
        }
        v.addElement(xn.getValue());
        // Storing the Vector again each time is what records a newly created Vector. An existing
        // one is already in the map, so re-putting it changes nothing.
        r.mCurrent.put("INTERNALV:" + key, v);
      }

      // The plain key always ends up holding the last value seen in document order. For example,
      // after "A", "B", "C", mProject is "C", and only the INTERNALV Vector keeps all three.
      r.mCurrent.put(xn.getName(), xn.getValue());
    }

    if (xn.hasChildren())
    {
      Enumeration e = xn.children();
      while (e.hasMoreElements())
      {
        XmlNode child = (XmlNode)e.nextElement();
        // The walk is depth-first: a parent's value is copied before its children's, and siblings
        // are copied in the order children() returns them.
        copyXmlValues(child, r);
      }
    }
  }

  /**
   * The result takes one of three forms. It may hold a finished HTTP response under "SOAP" (SOAP
   * disabled, no Body, or an empty Body). It may hold the copied fields plus page and command. Or
   * it is null when anything in the try block throws, after the exception has been passed to
   * ExceptionHandler.
   */
  public static Request parseSoapRequest(String soapAction, String xmlRequestBody)
  {        
    Request r;
    
    // Any non-null setting value disables SOAP, whatever it contains, and the check runs before
    // the body is parsed at all.
    if (BugTrack.getSettings().get("disableSOAP")!=null)
    {
      r = new Request();
      // The "SOAP" entry holds complete HTTP response text, status line and headers included, as
      // built by toHttpResponse.
      r.mCurrent.put("SOAP", SoapHelper.disabledFaultResponse());            
      return r;
    }

    try
    {
      // Parse the request body and find its Body element.
      XmlParser xp = XmlParserFactory.newParser();
      xp.setReader(TextReaders.fromString(xmlRequestBody));

      // The whole document is parsed first, then only the Body child is kept; everything outside
      // it, such as a Header, is ignored.
      XmlNode xn = (XmlNode)xp.parse();
      xn = xn.findChild("Body", null);

      // A missing Body and an empty Body get the same "No command." reply. Either way the Request
      // carries only the "SOAP" entry and no page or command.
      if (xn == null)
      {
        r = new Request();
        r.mCurrent.put("SOAP", errorResponse("No command."));
        return r;
      }
      else if (xn.isEmpty())
      {
        r = new Request();
        r.mCurrent.put("SOAP", errorResponse("No command."));
        return r;
      }

      // Convert all the fields from the xml request into a BugTrack Request.
      r = new Request();
      // The Body node itself is passed in, so the walk copies its descendants' fields (and its
      // own, if it has a name and value).
      SoapHelper.copyXmlValues(xn, r);

      // Always mark the session as valid.
      r.mLongTerm.put("VALIDSESSION", "1");

      // Find and set the javalet name.
      if (soapAction.indexOf("getId")>=0)
      {
        // The tests use indexOf, so any soapAction containing the operation name matches, such as
        // the base URL plus "/getId" that getWsdl advertises. The tests run in order and the first
        // match wins. A null soapAction throws here, is caught below, and the method returns null.
        r.mCurrent.put("page", "com.other.SoapGetId");
        r.mCurrent.put("command", "getId");
      } else if (soapAction.indexOf("getBugList")>=0)
      {
        r.mCurrent.put("page", "com.other.SoapGetBugList");
        r.mCurrent.put("command", "getBugList");
      } else if (soapAction.indexOf("newBug")>=0)
      {
        r.mCurrent.put("page", "com.other.SoapNewBug");
        r.mCurrent.put("command", "newBug");
      } else if (soapAction.indexOf("updateBug")>=0)
      {
        r.mCurrent.put("page", "com.other.SoapUpdateBug");
        r.mCurrent.put("command", "updateBug");
      } else
      {
        // An action matching none of the four names is still routed to a page, with the command
        // set to "INVALID COMMAND".
        r.mCurrent.put("page", "com.other.GetId");
        r.mCurrent.put("command", "INVALID COMMAND");
        r.mLongTerm.put("VALIDSESSION", "1");
      }
    } catch (Exception ex)
    {
      // Parse errors, a null result from parse, and failures in routing all end here. The method
      // then returns null instead of an error response, so callers must check for null.
      ExceptionHandler.handleException(ex);
      r = null;
    }

    return r;
  }

  // Take the body of the soap response and build a complete http response.
  public static String toHttpResponse(String body)
  {
    // Each body passed in must be element content only, because the envelope's opening and closing
    // tags are added here.
    String fullXmlResponse = envelopeStart() + body + envelopeEnd();
    // The length counts UTF-8 bytes, not characters, so a body with "é" counts it as 2. It must
    // agree with the charset named in the Content-Type header, or a client would cut the body
    // short or wait for more.
    int contentLength = fullXmlResponse.getBytes(StandardCharsets.UTF_8).length;

    // The headers end with an empty CRLF line that separates them from the XML. The status is 200
    // for every response built here, including error and fault bodies.
    String soapHeader =
            "HTTP/1.1 200 OK\r\n" +
            "Content-Type: text/xml; charset=utf-8\r\n" +
            "Content-Length: " + contentLength + "\r\n\r\n";

    return soapHeader + fullXmlResponse;
  }

  /**
   * Opens the XML declaration, the Envelope with its namespace declarations, and the Body. It must
   * be followed by a body and envelopeEnd, as toHttpResponse does.
   */
  public static String envelopeStart()
  {
    return
      "<?xml version=\"1.0\"?>\r\n"+
      "\r\n"+
      "<SOAP-ENV:Envelope\r\n"+
      "xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\"\r\n"+
      "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\r\n"+
      "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n"+
      "xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\"\r\n"+
      "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n"+
      "  <SOAP-ENV:Body>\r\n";
  }

  /**
   * Closes exactly the Body and Envelope elements that envelopeStart opens.
   */
  public static String envelopeEnd()
  {
    return
      "  </SOAP-ENV:Body>\r\n"+
      "</SOAP-ENV:Envelope>\r\n";
  }

  public static String errorResponse(String message)
  {
    // The error is sent as an ordinary errorMessage element inside Body, not as a SOAP Fault, so
    // clients see it in the normal response position.
    String body = "      <errorMessage>"+message+"</errorMessage>\r\n";
    return SoapHelper.toHttpResponse(body);
  }

  public static String disabledFaultResponse()
  {
    // Unlike errorResponse, this reply uses a SOAP Fault element with a Server fault code, and it
    // is still sent with status 200.
    String body = "      <SOAP-ENV:Fault>\r\n"+
                  "        <faultcode>Server</faultcode>\r\n"+
                  "        <faultstring>SOAP funtions have been disabled.</faultstring>\r\n"+
                  "      </SOAP-ENV:Fault>\r\n";
    return SoapHelper.toHttpResponse(body);
  }

  // Converts the alpha default field names into numeric ones.
  public static void translateFieldKeys(Request r)
  {
    Enumeration e = BugManager.getFieldTable().keys();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      // Fields absent from the request are skipped, so their numeric keys keep whatever they held
      // before. A present field overwrites any value already under its numeric key.
      if (r.mCurrent.get(Export.toXmlTagName(key)) != null)
        r.mCurrent.put(String.valueOf(BugManager.getField(key).mId), r.mCurrent.get(Export.toXmlTagName(key)));
    }
  }
  
  // Build the wsdl document using the base url.
  public static String getWsdl()
  {
    // The base URL goes into the target namespace, the tns prefix, every soapAction and the
    // service address. Clients then send actions ending in /getId and the like, which
    // parseSoapRequest matches by substring.
    String baseUrl = MailSender.getBaseUrl();
  
    // The document is built in two appends: first the types schema, then the messages, port type,
    // binding and service. It is built fresh on every call, with no caching.
    StringBuffer str = new StringBuffer();

    // The element names in BugStructIn and FilterStructIn are the names clients send.
    // copyXmlValues stores them as mCurrent keys, and translateFieldKeys maps tag names to field
    // ids. Elements declared with maxOccurs unbounded, such as mProject, mColumn and mUserField,
    // can repeat, and the repeats land in the INTERNALV Vectors.
    str.append(
            "<?xml version=\"1.0\"?>\r\n" +
            "<definitions name=\"FastBugTrack\"\r\n\r\n" +
            "targetNamespace=\"" + baseUrl + "/FastBugTrack.wsdl\"\r\n" +
            "          xmlns:tns=\"" + baseUrl + "/FastBugTrack.wsdl\"\r\n" +
            "          xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"\r\n" +
            "          xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\"\r\n" +
            "          xmlns=\"http://schemas.xmlsoap.org/wsdl/\">\r\n" +
            "  <types>\r\n" +
            "    <schema targetNamespace=\"" + baseUrl + "/FastBugTrack.wsdl\"\r\n" +
            "        xmlns=\"http://www.w3.org/1999/XMLSchema\">\r\n" +
            "\r\n" +
            "    <complexType name=\"BugEntry\">\r\n" +
            "      <all>\r\n" +
            "                        <element name=\"mAssignedTo\" type=\"string\"/>\r\n" +
            "                        <element name=\"mWho\" type=\"string\"/>\r\n" +
            "                        <element name=\"mStatus\" type=\"string\"/>\r\n" +
            "                        <element name=\"mWhen\" type=\"string\"/>\r\n" +
            "                        <element name=\"mDescription\" type=\"string\"/>\r\n" +
            "                      </all>\r\n" +
            "                    </complexType>\r\n" +
            "\r\n"+
            "\t\t    <complexType name=\"BugHistory\">\r\n" +
            "\t\t      <sequence>\r\n" +
            "\t\t        <element name=\"bugEntry\" type=\"tns:BugEntry\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\r\n" +
            "\t\t      </sequence>\r\n" +
            "\t\t    </complexType>\r\n" +
            "\r\n"+
            "              <complexType name=\"BugStruct\">\r\n" +
            "                <all>\r\n" +
            "                  <element name=\"mId\" type=\"string\"/>\r\n" +
            "                  <element name=\"mSubject\" type=\"string\"/>\r\n" +
            "                  <element name=\"mDateEntered\" type=\"string\"/>\r\n" +
            "                  <element name=\"mCurrentStatus\" type=\"string\"/>\r\n" +
            "                  <element name=\"mCurrentAssignedTo\" type=\"string\"/>\r\n" +
            "                  <element name=\"mLastModifiedBy\" type=\"string\"/>\r\n" +
            "                  <element name=\"mEnteredBy\" type=\"string\"/>\r\n" +
            "                  <element name=\"mPriority\" type=\"string\"/>\r\n" +
            "                  <element name=\"mProject\" type=\"string\"/>\r\n" +
            "                  <element name=\"mArea\" type=\"string\"/>\r\n" +
            "                  <element name=\"mVersion\" type=\"string\"/>\r\n" +
            "                  <element name=\"mEnvironment\" type=\"string\"/>\r\n" +
            "                  <element name=\"mParent\" type=\"string\"/>\r\n" +
            "                  <element name=\"mRequestedDueDate\" type=\"string\"/>\r\n" +
            "                  <element name=\"mActualCompletionDate\" type=\"string\"/>\r\n" +
            "                  <element name=\"mEstimatedHours\" type=\"string\"/>\r\n" +
            "                  <element name=\"mActualHours\" type=\"string\"/>\r\n" +
            "                  <element name=\"mDateLastModified\" type=\"string\"/>\r\n" +
            "                  <element name=\"mPercentComplete\" type=\"string\"/>\r\n" +
            "                  <element name=\"mElapsedTime\" type=\"string\"/>\r\n" +
            "                  <element name=\"mNotifyList\" type=\"string\"/>\r\n" +
            "                  <element name=\"bugHistory\" type=\"tns:BugHistory\"/>\r\n" +
            "                </all>\r\n" +
            "              </complexType>\r\n" +
            "\r\n" +

            "         <complexType name=\"BugStructIn\">\r\n" +
            "          <all>\r\n" +
            "            <element name=\"mId\" type=\"string\"/>\r\n" +
            "            <element name=\"mSubject\" type=\"string\"/>\r\n" +
            "            <element name=\"mDateEntered\" type=\"string\"/>\r\n" +
            "            <element name=\"mCurrentStatus\" type=\"string\"/>\r\n" +
            "            <element name=\"mAssignedTo\" type=\"string\"/>\r\n" +
            "            <element name=\"mLastModifiedBy\" type=\"string\"/>\r\n" +
            "            <element name=\"mEnteredBy\" type=\"string\"/>\r\n" +
            "            <element name=\"mPriority\" type=\"string\"/>\r\n" +
            "            <element name=\"mProject\" type=\"string\"/>\r\n" +
            "            <element name=\"mArea\" type=\"string\"/>\r\n" +
            "            <element name=\"mVersion\" type=\"string\"/>\r\n" +
            "            <element name=\"mEnvironment\" type=\"string\"/>\r\n" +
            "            <element name=\"mDescription\" type=\"string\"/>\r\n" +
            "            <element name=\"mParent\" type=\"string\"/>\r\n" +
            "            <element name=\"mRequestedDueDate\" type=\"string\"/>\r\n" +
            "            <element name=\"mActualCompletionDate\" type=\"string\"/>\r\n" +
            "            <element name=\"mEstimatedHours\" type=\"string\"/>\r\n" +
            "            <element name=\"mActualHours\" type=\"string\"/>\r\n" +
            "            <element name=\"mPercentComplete\" type=\"string\"/>\r\n" +
            "          </all>\r\n" +
            "        </complexType>\r\n" +
            "\t<complexType name=\"BugStructList\">\r\n" +
            "\t  <sequence>\r\n" +
            "\t    <element name=\"bugStruct\" type=\"tns:BugStruct\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\r\n"+
            "          </sequence>\r\n" +
            "\t</complexType>\r\n"+
            "\r\n" +
            "         <complexType name=\"FilterStructIn\">\r\n" +
            "          <all>\r\n" +
            "\t    <element name=\"mColumn\" type=\"string\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\r\n" +
            "            <element name=\"mAssignedTo\" type=\"string\"/>\r\n" +
            "            <element name=\"mLastModifiedBy\" type=\"string\"/>\r\n" +
            "            <element name=\"mEnteredBy\" type=\"string\"/>\r\n" +
            "            <element name=\"mStatus\" type=\"string\"/>\r\n" +
            "            <element name=\"mSubject\" type=\"string\"/>\r\n" +
            "            <element name=\"mEnvironment\" type=\"string\"/>\r\n" +
            "            <element name=\"mVersion\" type=\"string\"/>\r\n" +
            "            <element name=\"mArea\" type=\"string\"/>\r\n" +
            "            <element name=\"mProject\" type=\"string\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\r\n" +
            "            <element name=\"mPriority\" type=\"string\"/>\r\n" +
            "            <element name=\"mPriority2\" type=\"string\"/>\r\n" +
            "            <element name=\"mPriorityOp\" type=\"string\"/>\r\n" +
            "            <element name=\"mPriority2Op\" type=\"string\"/>\r\n" +
            "            <element name=\"mPriorityAndOr\" type=\"string\"/>\r\n" +
            "\r\n" +
            "            <element name=\"mDateEntered\" type=\"string\"/>\r\n" +
            "            <element name=\"mDateEntered2\" type=\"string\"/>\r\n" +
            "            <element name=\"mDateEnteredOp\" type=\"string\"/>\r\n" +
            "            <element name=\"mDateEntered2Op\" type=\"string\"/>\r\n" +
            "            <element name=\"mDateEnteredAndOr\" type=\"string\"/>\r\n" +
            "\r\n" +
            "            <element name=\"mDateLastModified\" type=\"string\"/>\r\n" +
            "            <element name=\"mDateLastModified2\" type=\"string\"/>\r\n" +
            "            <element name=\"mDateLastModifiedOp\" type=\"string\"/>\r\n" +
            "            <element name=\"mDateLastModified2Op\" type=\"string\"/>\r\n" +
            "            <element name=\"mDateLastModifiedAndOr\" type=\"string\"/>\r\n" +
            "\r\n" +
            "            <element name=\"mElapsedTime\" type=\"string\"/>\r\n" +
            "            <element name=\"mElapsedTime2\" type=\"string\"/>\r\n" +
            "            <element name=\"mElapsedTimeOp\" type=\"string\"/>\r\n" +
            "            <element name=\"mElapsedTime2Op\" type=\"string\"/>\r\n" +
            "            <element name=\"mElapsedTimeAndOr\" type=\"string\"/>\r\n" +
            "\r\n" +
            "            <element name=\"mBugId\" type=\"string\"/>\r\n" +
            "            <element name=\"mHideClosed\" type=\"string\"/>\r\n" +
            "\r\n" +
            "            <element name=\"mActualCompletionDate\" type=\"string\"/>\r\n" +
            "            <element name=\"mActualCompletionDate2\" type=\"string\"/>\r\n" +
            "            <element name=\"mActualCompletionDateOp\" type=\"string\"/>\r\n" +
            "            <element name=\"mActualCompletionDate2Op\" type=\"string\"/>\r\n" +
            "            <element name=\"mActualCompletionDateAndOr\" type=\"string\"/>\r\n" +
            "\r\n" +
            "            <element name=\"mRequestedDueDate\" type=\"string\"/>\r\n" +
            "            <element name=\"mRequestedDueDate2\" type=\"string\"/>\r\n" +
            "            <element name=\"mRequestedDueDateOp\" type=\"string\"/>\r\n" +
            "            <element name=\"mRequestedDueDate2Op\" type=\"string\"/>\r\n" +
            "            <element name=\"mRequestedDueDateAndOr\" type=\"string\"/>\r\n" +
            "\r\n" +
            "            <element name=\"mActualHours\" type=\"string\"/>\r\n" +
            "            <element name=\"mEstimatedHours\" type=\"string\"/>\r\n" +
            "            <element name=\"mParent\" type=\"string\"/>\r\n" +
            "            <element name=\"mPercentComplete\" type=\"string\"/>\r\n" +
            "            <element name=\"mBody\" type=\"string\"/>\r\n" +
            "            <element name=\"mSearchString\" type=\"string\"/>\r\n" +
            "            <element name=\"mAddWords\" type=\"string\"/>\r\n" +
            "            <element name=\"mSubWords\" type=\"string\"/>\r\n" +
            "            <element name=\"mUserField\" type=\"string\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\r\n" +
            "\t  </all>\r\n" +
            "        </complexType>\r\n" +
            "\r\n" +
            "    </schema>\r\n" +
            "  </types>\r\n" );

    // The operation names in portType and binding must stay the same as the getId, getBugList,
    // newBug and updateBug substrings that parseSoapRequest searches for. The binding uses
    // document style with literal bodies for all four.
    str.append(
          "  <message name=\"getIdRequest\">\r\n"+
          "    <part name=\"id\" type=\"xsd:string\"/>\r\n"+
          "  </message>\r\n"+
          "\r\n"+
          "  <message name=\"getIdResponse\">\r\n"+
          "    <part name=\"bugStruct\" type=\"tns:BugStruct\"/>\r\n"+
          "  </message>\r\n"+
          "\r\n"+
          "  <message name=\"getBugListRequest\">\r\n"+
          "    <part name=\"filterStruct\" type=\"tns:FilterStructIn\"/>\r\n"+
          "  </message>\r\n"+
          " <message name=\"getBugListResponse\">\r\n" +
          "   <part name=\"body\" type=\"tns:BugStructList\"/>\r\n" +
          "  </message>\r\n"+
          "\r\n"+
          "  <message name=\"newBugRequest\">\r\n"+
          "    <part name=\"bugStructIn\" type=\"tns:BugStructIn\"/>\r\n"+
          "  </message>\r\n"+
          "\r\n"+
          "  <message name=\"newBugResponse\">\r\n"+
          "    <part name=\"message\" type=\"xsd:string\"/>\r\n"+
          "  </message>\r\n"+
          "\r\n"+
          "  <message name=\"updateBugRequest\">\r\n"+
          "    <part name=\"bugStructIn\" type=\"tns:BugStructIn\"/>\r\n"+
          "  </message>\r\n"+
          "\r\n"+
          "  <message name=\"updateBugResponse\">\r\n"+
          "    <part name=\"message\" type=\"xsd:string\"/>\r\n"+
          "  </message>\r\n"+
          "\r\n"+
          "  <message name=\"getErrorMessage\">\r\n"+
          "    <part name=\"message\" type=\"xsd:string\"/>\r\n"+
          "  </message>\r\n"+
          "\r\n"+
          "  <portType name=\"FastBugTrack\">\r\n"+
          "    <operation name=\"getId\">      \r\n"+
          "      <input message=\"tns:getIdRequest\"/>\r\n"+
          "      <output message=\"tns:getIdResponse\"/>\r\n"+
          "    </operation>\r\n"+
          "    <operation name=\"getBugList\">\r\n"+
          "      <input message=\"tns:getBugListRequest\"/>\r\n"+
          "      <output message=\"tns:getBugListResponse\"/>\r\n"+
          "    </operation>\r\n"+
          "    <operation name=\"newBug\">\r\n"+
          "      <input message=\"tns:newBugRequest\"/>\r\n"+
          "      <output message=\"tns:newBugResponse\"/>\r\n"+
          "    </operation>\r\n"+
          "    <operation name=\"updateBug\">\r\n"+
          "      <input message=\"tns:updateBugRequest\"/>\r\n"+
          "      <output message=\"tns:updateBugResponse\"/>\r\n"+
          "    </operation>\r\n"+
          "  </portType>\r\n"+
          "\r\n"+
          "  <binding name=\"FastBugTrackSoap\" type=\"tns:FastBugTrack\">\r\n"+
          "    <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\r\n"+
          "    <operation name=\"getId\">\r\n"+
          "      <soap:operation soapAction=\"" + baseUrl + "/getId\"/>\r\n"+
          "      <input>\r\n"+
          "        <soap:body use=\"literal\"/>\r\n"+
          "      </input>\r\n"+
          "      <output>\r\n"+
          "        <soap:body use=\"literal\"/>\r\n"+
          "      </output>\r\n"+
          "    </operation>\r\n"+
          "    <operation name=\"getBugList\">\r\n"+
          "      <soap:operation soapAction=\"" + baseUrl + "/getBugList\"/>\r\n"+
          "      <input>\r\n"+
          "        <soap:body use=\"literal\"/>\r\n"+
          "      </input>\r\n"+
          "      <output>\r\n"+
          "        <soap:body use=\"literal\"/>\r\n"+
          "      </output>\r\n"+
          "    </operation>\r\n"+
          "    <operation name=\"newBug\">\r\n"+
          "      <soap:operation soapAction=\"" + baseUrl + "/newBug\"/>\r\n"+
          "      <input>\r\n"+
          "        <soap:body use=\"literal\"/>\r\n"+
          "      </input>\r\n"+
          "      <output>\r\n"+
          "        <soap:body use=\"literal\"/>\r\n"+
          "      </output>\r\n"+
          "      </operation>\r\n"+
          "    <operation name=\"updateBug\">\r\n"+
          "      <soap:operation soapAction=\"" + baseUrl + "/updateBug\"/>\r\n"+
          "      <input>\r\n"+
          "        <soap:body use=\"literal\"/>\r\n"+
          "      </input>\r\n"+
          "      <output>\r\n"+
          "        <soap:body use=\"literal\"/>\r\n"+
          "      </output>\r\n"+
          "    </operation>\r\n"+
          "  </binding>\r\n"+
          "\r\n"+
          "  <service name=\"FBTservice\">\r\n"+
          "    <documentation>Service for making calls into Fast BugTrack</documentation>\r\n"+
          "    <port name=\"FastBugTrack\" binding=\"tns:FastBugTrackSoap\">\r\n"+
          "      <soap:address location=\"" + baseUrl + "\"/>\r\n"+
          "    </port>\r\n"+
          "  </service>\r\n"+
          "\r\n"+
         "</definitions>\r\n");

    return str.toString();
  }

}
