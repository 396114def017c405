package com.other;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class RestHandler implements Action, SecurityOverride
{
  public static long mLastMappingLoad = -1;
  // Contains the mappings loaded from restmapping.cfg
  public static Hashtable mMapping = null;

  @Override
  public void process(Request req)
  {
    refreshMapping(req);

    String ret = "{\"status\":\"OK\",\"jsonResponse\" : 1";
    ClientStruct cs = (ClientStruct) req.mCurrent.get("ClientStruct");

    int track = 0;
    String url = cs.mUrl;
    String data = cs.mInBuffer.toString();
    String function = data.substring(0,data.indexOf(' '));
    ExceptionHandler.addMessage("Resthandler " + function + ": " + url + ", Request: \r\n" +
      cs.mInBuffer.toString());

    ret += ", \"fitReceived\" : \"RestHandler "+function+": "+url;
    data = data.substring(data.indexOf("\r\n\r\n") + 4);

    if (function.equals("OPTIONS"))
    {
      // Let the browser know that we do indeed support CORS.
      ret = "{loginRequestReceived:\"1\"}";
      String response = HttpHandler.HTTP_OK + "Content-Type: application/json;charset=utf-8\r\n" +
        "Access-Control-Allow-Origin: *" +
        "\r\nAccess-Control-Allow-Methods: POST" +
        "\r\nAccess-Control-Allow-Headers: content-type" +
        "\r\nAccess-Control-Max-Age: 84000" +
        "\r\nContent-Length: " + ret.length() + "\r\n\r\n" + ret;
      req.mCurrent.put("RAW", response);
      return;
    }

    StringTokenizer st = new StringTokenizer(url, "/");
    while (st.hasMoreElements())
    {
      String path = st.nextToken();

      if (path.startsWith("track"))
      {
        try
        {
          track = Integer.parseInt(path.substring("track".length()));
        }
        catch (Exception ex)
        {
        }
      }

      if (path.startsWith("bookkeeping") && handleEzbooksRequest(req, st))
        return;

      if (path.startsWith("fitapp"))
      {
        // Put the JSON POST parameters into the current context so that
        // restmapping.cfg can map them onto other context keys.
        parseData(req, data);
        if (handleFitAppRequest(req, st))
          return;
      }

      if (path.equals("fieldList"))
      {
        parseUrlFieldList(req, st);
      }
    }

    JsonObject jobject = new JsonObject();
    if (data.trim().length() > 0)
    {
      ExceptionHandler.addMessage("RestHandler data: " + data);
      ret += ", POST data";

      try
      {
        JsonElement jelement = new JsonParser().parse(data);
        jobject  = jelement.getAsJsonObject();
        ExceptionHandler.addMessage(jobject.toString());
      }
      catch (Exception ex) {}

    }

    ret += "\"}";

    String response = HttpHandler.HTTP_OK + "Content-Type: application/json;charset=utf-8\r\n" +
      "Access-Control-Allow-Origin: *" +
      "\r\nContent-Length: " + ret.length() + "\r\n\r\n" + ret.toString();
    ExceptionHandler.addMessage("RestHandler response:\r\n" + response);
    req.mCurrent.put("RAW", response);
  } // process

   /**
    * Placeholder for handling the fieldList part of the URL; does nothing yet.
    *
    */
   public void parseUrlFieldList(Request req, StringTokenizer st)
   {

   } // parseUrlFieldList

   /**
    * This method handles bookkeeping requests.
    *
    */
   public boolean handleEzbooksRequest(Request req, StringTokenizer st)
   {
     Hashtable h = new Hashtable();

     while (st.hasMoreElements())
     {
       String val = st.nextToken();

       h.put(val, "1");

       // users/.../login returns a fixed user
       if (h.get("users") != null)
       {
         if (val.equals("login"))
         {
					 sendResponse(req, "{\"user\" : {\"email\":\"devuser1@example.com\",\"password\":\"PASSWORD_PLACEHOLDER\",\"userBusiness\":[{\"business\":{\"name\":\"Rangos\",\"id\":1}},{\"business\":{\"id\":2,\"name\":\"Pangos\"}}]}}");
					 return true;
         }

       }
     }

     return false;
   } // handleEzbooksRequest

   /**
    * This method handles calls from FIT apps; currently only createTicket.
    *
    */
   public boolean handleFitAppRequest(Request req, StringTokenizer st)
   {
     String errorMessage = null;
     Hashtable h = new Hashtable();

     while (st.hasMoreElements())
     {
       String val = st.nextToken();

       h.put(val, "1");

       if (val.equals("createTicket"))
       {
         processMapping(req);

         ContextManager.getBugManager(req);
         req.mCurrent.put("login", "FIT app request");

         if (req.mCurrent.get("mPriority") == null)
           req.mCurrent.put("mPriority", HttpHandler.subst("<SUB sDefaultPriority>", req, null));

         SubmitBug sb = new SubmitBug();
         sb.process(req);

         errorMessage = (String) req.mCurrent.get("errorMessage");
         if ( (errorMessage != null) && (errorMessage.indexOf("CreatedBug") < 0) )
         {
           sendResponse(req, "{\"message\":\"Error during ticket creation: " + fixValueJSON(errorMessage) + "\"}");
           return true;
         }

         String id = req.getAttribute("bugId");
         String response = "Ticket " + req.mCurrent.get("bugId") + " has been created";
         sendResponse(req, "{\"status\":\"OK\",\"id\":\""+id+"\",\"message\":\""+response+"\"}");

         return true;
       }

     }

     return false;
   } // handleFitAppRequest

   public static void sendResponse(Request req, String ret)
   {
      String response = getJsonHead(AttachmentDescriptor.getByteArray(ret, true, 'x').length) + ret;
      ExceptionHandler.addMessage("RestHandler response:\r\n" + response);

    req.mCurrent.put("RAW", response);
   } // sendResponse

   /**
    * Answers a REST call with an error; the message may hold <SUB key> strings of the language,
    * and only those are put in: it may also hold the caller's text, whose tags must not reach the
    * request's values.
    */
   public static void sendError(Request req, String message)
   {
     message = HttpHandler.tightSubst(message, HttpHandler.subTag, AdminLanguage.getLanguage(ContextManager.getConfigInfo(req), ConfigInfo.getLanguage(req)), null, false);
     RestApiLogger.addMessage(req, "RestApi error: " + message);
     sendResponse(req, "{\"status\":\"ERROR\",\"errorMessage\":\"" + fixValueJSON(message) + "\"}");
   } // sendError

   /**
    * The HTTP head of a JSON answer whose body (content length bytes) is sent from a stream,
    * as SoapHandler.getSoapEnvelopeHead does for SOAP.
    */
   public static String getJsonHead(int length)
   {
     return HttpHandler.HTTP_OK + "Content-Type: application/json;charset=utf-8\r\n" +
       "Access-Control-Allow-Origin: *" +
       "\r\nContent-Length: " + length + "\r\n\r\n";
   } // getJsonHead

   /**
    * A value made safe to put between the quotes of a JSON string.
    */
   public static String fixValueJSON(Object value)
   {
     if (value == null)
       return "";
     String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(value.toString());
     return json.substring(1, json.length() - 1);
   } // fixValueJSON

   public void refreshMapping(Request req)
   {
     File config = new File("restmapping.cfg");
     if (config.exists())
     {
       if ( (mMapping != null) && (mLastMappingLoad >= config.lastModified()) )
       {
       }

       mLastMappingLoad = config.lastModified();
       mMapping = ContextManager.getConfigInfo(req).loadOneConfigFile("restmapping");
     }

   } // refreshMapping

  public void processMapping(Request req)
  {
    if (mMapping == null)
        return;

     Enumeration e = mMapping.keys();

     while (e.hasMoreElements())
     {
       Object key = e.nextElement();
       Object mapTo = mMapping.get(key);

       // Copy the context value to its mapped key
       Object val = req.mCurrent.get(key);

       if (val != null)
         req.mCurrent.put(mapTo, val);
     }

  } // processMapping

  /**
   * Testing aid, like SoapHandler.getTestSoapRequest: replaces the received request with the one
   * saved in restRequests/imagesRequest.log, a REST request that carries images.
   */
  public static void putImagesRestRequestInBuffer(ClientStruct cs)
  {
    String content = Util.readInFileAsString("restRequests", "imagesRequest.log");
    if (content == null) return;
    byte[] bytes = content.getBytes();
    cs.mInBuffer = new MyByteArrayOutputStream();
    cs.mInBuffer.write(bytes, 0, bytes.length);
  }

  public static void parseData(Request req, String data)
  {
    JsonObject jobject = null;

    try
    {
      JsonElement jelement = new JsonParser().parse(data);
      jobject  = jelement.getAsJsonObject();
    }
    catch (Exception ex) { return; }

    ExceptionHandler.addMessage(jobject.toString());

    Iterator jsonElements = jobject.entrySet().iterator();

    while (jsonElements.hasNext())
    {
      Map.Entry entry = (Map.Entry)jsonElements.next();

      System.out.println(entry.getKey() + "=>" + entry.getValue());

      Object val = entry.getValue();
      if (val instanceof JsonPrimitive)
      {
        val = ((JsonPrimitive)val).getAsString();
      }

      req.mCurrent.put(entry.getKey(), val);
    }
  } // parseData
} // RestHandler
