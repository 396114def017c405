/*
 * Turns the text of a SOAP request into a Request by parsing it with NanoXML and walking the
 * envelope's Body, putting each element's name and text into mCurrent and following href
 * attributes to sibling elements that carry a matching id. After parsing, handleSoapRequest reads
 * the context id, checks that SOAP is enabled, applies the restrictSOAP address list and the login
 * rules, then picks a SOAP page from the soapAction. Every failure returns a Request whose
 * mCurrent SOAP entry holds a complete HTTP response built by the envelope helpers lower down. The
 * remaining methods build response wrappers and WSDL text, and turn bare line feeds into CR LF
 * pairs.
 */
package com.other;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

/**
 *
 * uses NanoXML parser to parse SOAP request into a Request.
 * See SoapGetId, SoapGetBugList, SoapNewBug, and SoapUpdateBug
 * for more information.
 *
 * When making calls to this class use the handleSoapRequest method.
 * This returns a Request object with all data that was passed in the
 * SOAP request. The mCurrent variable SOAP, if present, is an error message
 * that should just be exported to the client for user consumption. The
 * mLongTerm variable VALIDSESSION is set once the supplied loginid and
 * password (if any) have been accepted.
 */
public class SoapHandler
	{
	public static final String SOAPSTREAMFILE = "soap.stream";
	public SoapHandler()
		{

		}

	/**
	 *
	 * recursive function that dumps all tag/value pairs
	 * into mCurrent variables
	 */
	private static void processNode(IXMLElement body, IXMLElement node, Request req)
		{
		// Starts the walk with no useKey, so any element with an id attribute is skipped here and
		// is only reached through an href that points at it.
		processNode(body, node, req ,null);
		}

	/**
	 * Stores node and, recursively, its children in req.mCurrent. A non-null useKey means the node
	 * was reached through an href; it names the slot that items of an Array parent are stored
	 * under.
	 */
	private static void processNode(IXMLElement body, IXMLElement node, Request req, String useKey)
		{
		String key = node.getName();
		String content = node.getContent();
		String id = node.getAttribute("id");

		// Elements with an id are href targets; skipping them on the plain walk keeps their values
		// from being stored once for themselves and again for the element that refers to them.
		if( id != null && useKey == null )
			{
			return;
			}

		// Custom field containers are matched without regard to case and handed whole to the
		// custom-field routines, and their children are not walked here.
		if( node.getName().toLowerCase().equals("customfields") )
			{
			processUserFields(body, node, req);
			return;
			}

		if( node.getName().toLowerCase().equals("filtercustomfields") )
			{
			processFilterUserFields(body, node, req);
			return;
			}

		if( node.getName().toLowerCase().equals("customfield") )
			{
			processUserField(body, node, req, false);
			return;
			}

		if( node.getName().toLowerCase().equals("filtercustomfield") )
			{
			processUserField(body, node, req, true);
			return;
			}

		// An element with an href stores nothing of its own; the referenced element is processed
		// in its place, with this element's name as useKey.
		IXMLElement refNode = getReferenceNode(body, node);
		if (refNode != null)
			{
			processNode(body, refNode, req, key);
			return ;
			}

		if( key != null )
			{
			// An empty element still stores "" so that its key is present in mCurrent.
			if( content == null )
				{
				content = "";
				}

			content = fixLineTerminators(content);

			// Inside a referenced element, children of a parent named exactly Array take the
			// referring name; elsewhere an element named item, in any case, takes its parent's
			// name. For example, a tags element with an href to an Array holding item x and item y
			// ends with tags=y and INTERNALV:tags=[x, y].
			if (useKey != null && node.getParent().getName().equals("Array"))
				{
				key = useKey;
				}
			else if (key.toLowerCase().equals("item"))
				{
				key = node.getParent().getName();
				}

			// On a repeated key the plain entry keeps the newest value, while the INTERNALV: entry
			// gathers every value in order, seeded with the value that was stored first.
			if( req.mCurrent.get(key) != null )
				{
				Vector v = (Vector) req.mCurrent.get("INTERNALV:" + key);
				if( v == null )
					{
					v = new Vector();
					v.addElement( req.mCurrent.get(key) );
					}

				v.addElement(content);
				req.mCurrent.put("INTERNALV:" + key, v);
				}

			req.mCurrent.put(key, content);
			}

		// Children are walked even when the element also had text, and useKey passes down so that
		// nested items keep the referring name.
		if( node.hasChildren() )
			{
			Enumeration e = node.enumerateChildren();
			while( e.hasMoreElements() )
				{
				IXMLElement criteria = (IXMLElement)e.nextElement();
				processNode(body, criteria, req, useKey );
				}
			}
		}


	public static void processFilterUserFields(IXMLElement body, IXMLElement customFields, Request req)
		{
		processUserFields(body, customFields, req, true);
		}

	public static void processUserFields(IXMLElement body, IXMLElement customFields, Request req)
		{
		processUserFields(body, customFields, req, false);
		}


	/**
	 * Follows an href on the container, then handles each child as one custom field; filter
	 * selects the filter form of the keys.
	 */
	public static void processUserFields(IXMLElement body, IXMLElement customFields, Request req, boolean filter)
		{
		IXMLElement refNode = getReferenceNode(body, customFields);
		if (refNode != null)
			{
			processUserFields(body, refNode, req, filter);
			return ;
			}

		if( customFields.hasChildren() )
			{
			Enumeration e = customFields.enumerateChildren();
			while( e.hasMoreElements() )
				{
				IXMLElement childNode =(IXMLElement)e.nextElement();
				processUserField(body, childNode, req, filter);
				}
			}
		}

	/**
	 * Reads a custom field's Id and Value children, plus Value2, Op, Op2 and AndOr when filter is
	 * true, and stores them in mCurrent. A Value that is an href is kept as a node and walked
	 * later.
	 */
	public static void processUserField(IXMLElement body, IXMLElement customField, Request req, boolean filter)
		{
		IXMLElement refNode = getReferenceNode(body, customField);
		if (refNode != null)
			{
			processUserField(body, refNode, req, filter);
			return ;
			}

		String id = null;
		String value = null;
		IXMLElement valueNode = null;
		String value2 = null;
		String op = null;
		String op2 = null;
		String andOr = null;

		if( customField.hasChildren() )
			{
			Enumeration e2 = customField.enumerateChildren();

			while( e2.hasMoreElements() )
				{
				IXMLElement detail =(IXMLElement)e2.nextElement();
				IXMLElement detailRefNode = getReferenceNode(body, detail);
				// A child counts only when it has a name and either text or an href, and the href
				// target is used only for Value.
				if( detail.getName() != null && (detail.getContent() != null  || detailRefNode != null ))
					{
					if( detail.getName().equals("Id") )
						{
						id = detail.getContent();
						}
					if( detail.getName().equals("Value") )
						{
						if (detailRefNode == null)
							{
							value = fixLineTerminators(detail.getContent());
							}
						else
							{
							valueNode = detailRefNode;
							}
						}
					if (filter)
						{
						if( detail.getName().equals("Value2") )
							{
							value2 = detail.getContent();
							}
						if( detail.getName().equals("Op") )
							{
							op = detail.getContent();
							// When SoapGetBugList.symbolToInt maps the operator to a non-zero
							// code, that code is stored as a string; otherwise the text is kept as
							// sent.
							if (SoapGetBugList.symbolToInt(op) != 0)
								{
								op = "" + SoapGetBugList.symbolToInt(op);
								}
							}
						if( detail.getName().equals("Op2") )
							{
							op2 = detail.getContent();
							if (SoapGetBugList.symbolToInt(op2) != 0)
								{
								op2 = "" + SoapGetBugList.symbolToInt(op2);
								}
							}
						if( detail.getName().equals("AndOr") )
							{
							andOr = detail.getContent();
							// AndOr follows the same rule through SoapGetBugList.andOrToInt.
							if (SoapGetBugList.andOrToInt(andOr) != 0)
								{
								andOr = "" + SoapGetBugList.andOrToInt(andOr);
								}
							}
						}
					}
				}

			// A field without an Id stores nothing.
			if( id != null )
				{
					String key = id;
					try
						{
						// The Integer is built only to test that Id is numeric. Id 1 gives the key
						// field1, while Id Severity throws, lands in the catch and stays Severity.
						new Integer(id);
						key = "field" + id;
						}
					catch(Exception ex)
						{
						//id is not an integer, so we can't
						//stick field on front
						}

                    // An Id with neither text nor a referenced Value is stored as "".
                    if (value == null && valueNode == null)
                        {
                        value = "";
                        }
                        
					// A referenced Value is walked with the field key as useKey, so Array items
					// under it all land on that key and repeats gather in INTERNALV:.
					if (valueNode != null)
						{
						processNode(body, valueNode, req, key);
						}
					else
						{
						req.mCurrent.put(key, value);
						}

					// The filter extras always use field plus the raw Id, so Id Severity with an
					// Op gives fieldSeverity_Op while its value sits under Severity.
					if( filter)
						{
						if( value2 != null )
							{
							req.mCurrent.put("field"+id+"_2", value2);
							}
						if( op != null )
							{
							req.mCurrent.put("field"+id+"_Op", op);
							}
						if( op2 != null)
							{
							req.mCurrent.put("field"+id+"_2Op", op2);
							}
						if( andOr != null)
							{
							req.mCurrent.put("field"+id+"_AndOr", andOr);
							}
						}
					}
			}

		}


	/**
	 * Looks only at the direct children of body and returns the first one whose id attribute
	 * equals id exactly, so href targets must sit directly under Body.
	 */
	public static IXMLElement findNodeWithId(IXMLElement body, String id)
		{
		Vector children = body.getChildren();
		for(int i = 0; i < children.size(); i++)
			{
			IXMLElement child = (IXMLElement)children.elementAt(i);
			if(id.equals(child.getAttribute("id")))
				{
				return child;
				}
			}

		return null;
		}
	public static IXMLElement getReferenceNode(IXMLElement body, IXMLElement node)
		{
		String reference = node.getAttribute("href");
		if( reference != null )
			{
			// An href of #id1 looks up id1; an href with no leading # is used as it stands.
			if( reference.charAt(0) == '#' )
				{
				reference = reference.substring(1);
				}
			return findNodeWithId(body ,reference);
			}
		return null;
		}

	public static String getTestSoapRequest()
		{
		// Loads the canned request that replaces the content when a caller sends the literal text
		// SOAPTEST.
		return Util.readInFileAsString("soapRequests","salesProblem.log");
		}

	/**
	 * Hides the contents of password elements before a request is logged.
	 */
	private static String maskPasswords(String text)
		{
		if( text == null )
			{
			return null;
			}
		// Matches case-insensitively, across lines, password tags with an optional namespace
		// prefix and attributes, and replaces the text between the tags with four asterisks. For
		// example, <ns:password a="1">abc</ns:password> becomes <ns:password
		// a="1">****</ns:password>.
		return text.replaceAll("(?is)(<(?:\\w+:)?password\\b[^>]*>)[^<]*(</(?:\\w+:)?password>)", "$1****$2");
		}

	/**
	 * The steps run in a fixed order: parse, context, SOAP switch, address list, login, command.
	 * An error at any step returns a Request that carries the SOAP error text.
	 */
	public static Request handleSoapRequest(String soapAction, String content, ClientStruct cs)
		{
		IXMLParser parser = null;
		IXMLReader reader = null;
		IXMLElement xml = null;
		int contextId = 0;
		Request req = new Request();
		boolean testSoapRequest = false;

		if( "SOAPTEST".equals(content) )
			{
			testSoapRequest = true;
			}

		if (testSoapRequest)
			{
			ExceptionHandler.addMessage("TEST - SOAP request switched with testing request");
			content = getTestSoapRequest();
			ExceptionHandler.addMessage("SOAP req switched to: " + maskPasswords(content));
			}

		// The client fills the Request before parsing, so values parsed from the body are put
		// later and replace same-named mCurrent entries.
		if (cs != null && !testSoapRequest)
			{
			cs.longRunningPopulateRequest(req);
			}

		if (!ServerConstants.JUNIT)
			{
			req.mCurrent.put("noSaml", "1");
			}

		try
			{
			parser = XMLParserFactory.createDefaultXMLParser();

			// Parsing starts at the first <?xml found in any case, dropping any text before it;
			// with no declaration, the whole content is parsed.
			int startIndex = content.toLowerCase().indexOf("<?xml");

			if (startIndex == -1)
				startIndex = 0;

			reader = StdXMLReader.stringReader(content.substring(startIndex));

			parser.setReader(reader);

			xml = (IXMLElement) parser.parse();

			// Body is looked up in the envelope's own namespace. A missing Body, or one with no
			// children, gives the No command error.
			IXMLElement current = xml.getFirstChildNamed("Body", xml.getNamespace());

               if (current == null || current.isLeaf())
                  {
                  // A fresh Request discards everything put so far, so the error reply carries
                  // only the SOAP entry.
                  req = new Request();
                  req.mCurrent.put("SOAP", getErrorMessage("No command."));
                  return req;
                  }

               // The Body serves both as the root for href lookups and as the first node walked.
               processNode(current, current, req );

               // mContextId is optional and stays 0 when absent; text that is not an integer ends
               // the request with an error.
               if (req.mCurrent.get("mContextId") != null)
                  {
                  try
                     {
                     contextId = Integer.parseInt(req.mCurrent.get("mContextId").toString());
                     }
                  catch(Exception ex)
                     {
                     req = new Request();
                     req.mCurrent.put("SOAP", getErrorMessage("mContextId must be an integer."));
                     return req;
                     }
                  }
			}
		catch(Exception ex)
			{
			ExceptionHandler.handleException(ex);
			req = new Request();
			req.mCurrent.put("SOAP", getSoapGeneralError(ex) );
			return req;
			}
		catch(StackOverflowError err)
			{
			req = new Request();
			req.mCurrent.put("SOAP", getErrorMessage("Circular reference in request."));
			return req;
			}
		
		Properties props = ContextManager.getGlobalProperties(contextId);
		req.mCurrent.put("CONTEXT", "" + contextId);

            SoapLogger.addMessage("Received SOAP request:\n" + maskPasswords(content), contextId);

		if( !AdminSoap.isSOAPEnabled( req ) )
			{
			req.mCurrent.put("SOAP", getErrorMessage("SOAP Disabled"));
			return req;
			}

		// restrictSOAP lists allowed caller addresses separated by CR, LF, space, semicolon or
		// comma; the first entry that matches ends the search.
		if( props.get("restrictSOAP") != null )
			{
			StringTokenizer tokenizer = new StringTokenizer((String)props.get("restrictSOAP") ,"\r\n ;,");
			String ipAddress = cs.mSocket.getInetAddress().getHostAddress();
			boolean found = false;
			toke: while( tokenizer.hasMoreElements() )
				{
				String toke = (String)tokenizer.nextElement();

				if( toke.indexOf('*') >= 0 )
					{
					boolean first = true;
					String regex = "";
					StringTokenizer st = new StringTokenizer(toke, ".");
					while( st.hasMoreElements() )
						{
						if( !first )
							{
							regex += "\\.";
							}
						else
							{
							first = false;
							}
						regex += st.nextToken();
						}
					first = true;
					st = new StringTokenizer(regex,"*", true);
					while( st.hasMoreElements() )
						{
						if( first )
							{
							regex = "";
							first = false;
							}
						String t = st.nextToken();
						if( t.equals("*") )
							{
							regex += "[^\\.]*";
							}
						else
							{
							regex += t;
							}
						}
					// The anchored pattern goes to CheckMailSearch.find; a miss moves on to the
					// next entry.
					if( !CheckMailSearch.find(ipAddress, "^" + regex + "$") )
						{
						continue toke;
						}
					found = true;
					}
				else
					{
					if( !ipAddress.equals(toke) )
						{
						continue toke;
						}
					found = true;
					}
				break toke;
				}

			// A caller that matches no entry gets the fault envelope from getSoapFault.
			if( !found )
				{
				req = new Request();
				req.mCurrent.put("SOAP", getSoapFault() );
				return req;
				}
			}

		try
			{
			String loginid = (String)req.mCurrent.get("loginid");
			String password = (String)req.mCurrent.get("password");
			// With restrictSOAPLogin set, Login.callAuthenticate must accept the credentials.
			// Otherwise a non-empty loginid must pass Login.login, and a failed login also drops
			// the session. With neither, the request goes on without a login.
			if( props.get("restrictSOAPLogin") != null && !Login.callAuthenticate( req, loginid, password ) )
				{
				req.mCurrent.put("SOAP", getErrorMessage("Authentication Failed."));
				return req;
				}
			else if( loginid != null && loginid.length() > 0 && !Login.login( loginid, password, req ) )
				{
				SessionTable.removeSessionId(req);
				req.mCurrent.put("SOAP", getErrorMessage("Authentication Login Failed."));
				return req;
				}

			// VALIDSESSION is set on every path that reaches the command choice, including an
			// unknown action.
			req.mLongTerm.put("VALIDSESSION","1");

			// The action is matched by substring in the order getId, getBugList, newBug,
			// updateBug, and the first hit sets the page class and command.
			if( soapAction.indexOf("getId") >= 0 )
				{
				req.mCurrent.put("page", "com.other.SoapGetId");
				req.mCurrent.put("command", "getId");
				}
			else if( soapAction.indexOf("getBugList") >= 0 )
				{
				req.mCurrent.put("page", "com.other.SoapGetBugList");
				req.mCurrent.put("command", "getBugList");
				}
			else if( soapAction.indexOf("newBug") >= 0 )
				{
				req.mCurrent.put("page", "com.other.SoapNewBug");
				req.mCurrent.put("command", "newBug");
				}
			else if( soapAction.indexOf("updateBug") >= 0 )
				{
				req.mCurrent.put("page", "com.other.SoapUpdateBug");
				req.mCurrent.put("command", "updateBug");
				}
			else
				{
				req.mCurrent.put("SOAP", getErrorMessage("Invalid command."));
				req.mLongTerm.put("VALIDSESSION","1");
				}
			}
		catch(Exception ex)
			{
			ExceptionHandler.handleException(ex);
			req = new Request();
			req.mCurrent.put("SOAP", getSoapGeneralError(ex) );
			return req;
			}

		return req;
		}


	public static String getSoapCharset()
		{
		// The charset comes from the properties of context 0, whichever context the request used,
		// and falls back to utf-8 when unset or empty.
		String charset = ContextManager.getGlobalProperties(0).getProperty("soapcharset");
		if( charset == null || charset.length() == 0 )
			{
			charset = "utf-8";
			}

		return charset;
		}

	/**
	 * Builds the HTTP status line and headers ending in the blank line; length must be the byte
	 * count of the envelope that follows.
	 */
	public static String getSoapEnvelopeHead( int length )
		{
		String charset ="";

		charset = getSoapCharset();

		return "HTTP/1.1 200 OK\r\n"+
			    "Content-Type: text/xml; charset=" + charset + "\r\n"+
			    "Content-Length: " + length + "\r\n" +
			    "\r\n";
		}


	public static String getSoapEnvelope(String content)
		{
		String envelope =  getSoapEnvelopeHeader() + content + getSoapEnvelopeFooter();
		// counted in the bytes that WriteWorker sends: the bug charset, as the head names a charset
		int length = AttachmentDescriptor.getByteArray(envelope, true, 'x').length;
		// The head is added after measuring, so Content-Length covers only the envelope.
		return getSoapEnvelopeHead(length) + envelope;
		}

	public static String getSoapEnvelopeHeader()
		{
		// Opens the Envelope and Body with the 1999 schema namespaces; it must be paired with
		// getSoapEnvelopeFooter.
		String charset = getSoapCharset();

		return Export.getXmlHeader( charset ) + "<soap:Envelope "
			 +"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" "
			 +"xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\" "
			 +"xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\">\r\n"
			 +"<soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n";
		}

	public static String getSoapEnvelopeFooter()
		{
		return "  </soap:Body>\r\n</soap:Envelope>\r\n";
		}

	public static String getResponseForCall(String call, String contents)
		{
		// Wraps contents in an element named after call in the urn:FIT namespace; call getId gives
		// ns1:getIdResponse.
		String ret = "    <ns1:" + call + "Response "
		+ "soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
		+ "xmlns:ns1=\"urn:FIT\" "
		+ ">\r\n"
		+ contents
		+ "    </ns1:" + call + "Response>\r\n";
		return ret;
		}

    /**
     * Together with getEndResponseForCall, this lets a caller write the same wrapper as
     * getResponseForCall in separate pieces.
     */
    public static String getStartResponseForCall(String call)
		{
		return "    <ns1:" + call + "Response "
		+ "soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
		+ "xmlns:ns1=\"urn:FIT\" "
		+ ">\r\n";
		}

    public static String getEndResponseForCall(String call)
		{
		return "    </ns1:" + call + "Response>\r\n";
		}


	public static String getErrorMessage(String message)
		{
		// The message is escaped with Export.fixValueXML, and the result is a whole HTTP response
		// ready to send.
		return getSoapEnvelope("      <errorMessage>"+ Export.fixValueXML(message) + "</errorMessage>\r\n");
		}

	public static String getSoapFault()
		{
		return getSoapEnvelope(
			"      <soapenv:Fault xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n" +
			"        <faultcode>Server</faultcode>\r\n" +
			"        <faultstring>SOAP funtions have been disabled.</faultstring>\r\n" +
			"      </soapenv:Fault>\r\n");
		}

	public static String getSoapGeneralError(Exception ex)
		{
		// The exception message is escaped and placed inside the fault string.
		return getSoapEnvelope(
			"      <soapenv:Fault xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n" +
			"        <faultcode>Server</faultcode>\r\n" +
		    "        <faultstring>Sorry, your request could not be processed because of the following error:\n"+
			Export.fixValueXML( ex.getMessage() ) + "\nPlease email support@vendor.example for assistance.</faultstring>\r\n" +
			"      </soapenv:Fault>\r\n");
		}

	/**
	 * Maps Userfields with text names to integers Ids.
	 */
	public static void userfieldNamesToInts(Request req)
		{
		// Each field name is looked up in mCurrent under its Export.fixNameXML form, and a hit is
		// copied to field plus the field's mId; the named entry stays as well.
		BugManager bm = ContextManager.getBugManager(req);
		Hashtable userfields = bm.getFieldTable();
		Enumeration e = userfields.keys();
		while( e.hasMoreElements() )
			{
			String key = (String)e.nextElement();
			if( req.mCurrent.get(Export.fixNameXML(key)) != null  )
				{
				req.mCurrent.put("field" + bm.getField(key).mId, req.mCurrent.get(Export.fixNameXML(key)));
				}
			}
		}

	/**
	 * Writes the wsdl file and returns the path to it.
	 * @param name base name of the file, without the .wsdl extension
	 * @return String path to file
	 */
	public static String writeWSDLfile(String name)
		{
		// The path is relative to the working directory. A write failure is passed to
		// ExceptionHandler, and the path is returned anyway.
		File f = new File(name+".wsdl");

		try
			{
			PrintWriter out = new PrintWriter( new BufferedWriter( new FileWriter(f) ) );

			out.print( generateWSDL(name) );
			out.close();

			}
		catch(Exception e)
			{
			ExceptionHandler.handleException(e);
			}
		return f.getAbsolutePath();
		}

	/**
	 * Generate the WSDL
	 */
	public static String generateWSDL(String name)
		{
		String serverLocation = MailManager.getHostUrl();
		// The template's placeholders are filled from a scratch Request holding only
		// SERVER_LOCATION and XML_HEADER.
		String wsdl = HttpHandler.loadTemplate( "com.other.FitWsdl" );

		Request req = new Request();
		req.mCurrent.put("SERVER_LOCATION",serverLocation);
		req.mCurrent.put("XML_HEADER", Export.getXmlHeader());

		wsdl = HttpHandler.subst(wsdl, req, null);

		return wsdl;
		}

	public static String generateTabString (int numTabs)
		{
		String tabString = "";

		// Each level adds two spaces, so 3 gives six spaces; zero or a negative count gives "".
		for(int i = 0; i < numTabs; i++)
			{
			tabString += "  ";
			}

		return tabString;
		}

	public static void main( String argv[] )
	  {
	  	// Runs a sample newBug request with no client through handleSoapRequest, then writes two
	  	// fixLineTerminators results to SoapHandler.out. The sample sends its custom field through
	  	// href steps: customFields, then CustomFields, then Array, then CustomField.
	  	String content =
	  	"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"http://devhost.example:10000/FastBugTrack.wsdl\" xmlns:types=\"http://devhost.example:10000/FastBugTrack.wsdl/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
		"    <tns:newBug>" +
		"      <bugStructIn href=\"#id1\" />" +
		"      <loginid xsi:type=\"xsd:string\">BugLogger</loginid>" +
		"      <password xsi:type=\"xsd:string\">PASSWORD_PLACEHOLDER</password>" +
		"</tns:newBug>" +
		"    <tns:BugStructIn id=\"id1\" xsi:type=\"tns:BugStructIn\">" +
		"      <mSubject xsi:type=\"xsd:string\">a machine gun is here</mSubject>" +
		"      <mStatus xsi:type=\"xsd:string\">Open</mStatus>" +
		"<mAssignedTo xsi:type=\"xsd:string\">BugLogger</mAssignedTo>" +
		"<mEnteredBy xsi:type=\"xsd:string\">Dana</mEnteredBy>" +
		"<mPriority xsi:type=\"xsd:string\">4</mPriority>" +
		"<mProject xsi:type=\"xsd:string\">Pending</mProject>" +
		"<mDescription xsi:type=\"xsd:string\">" +
    		"Testing newlines: One 0d0a:\r\n"+
    		"One 0a:\n"+
    		"Two 0an:\n\n"+
    		"Two 0d0a:\r\n\r\n"+
    		"Three 0a:\n\n\n"+
    		"EndCurrent Map: weapon_testPosition: setpos -1492.18 -415.77 238.03; setang 40.45 193.35 0.00log file: l1016001.log - line: 82L 10/16/2006 - 14:59:52: \"PlayerOne&lt;2&gt;&lt;UNKNOWN&gt;&lt;Survivor&gt;&lt;NamVet&gt;&lt;ALIVE&gt;&lt;setpos -1492.18 -415.77 238.03; setang 40.45 193.35 0.00&gt;\" say \"bug: a machine gun is here\"</mDescription>" +
    		"<mNotifyList xsi:type=\"xsd:string\">Dana;Robin;Casey;Morgan</mNotifyList>" +
    		"<mSuppress xsi:type=\"xsd:string\">1</mSuppress>" +
    		"<customFields href=\"#id2\" />" +
    		"</tns:BugStructIn>" +
			"<tns:CustomFields id=\"id2\" xsi:type=\"tns:CustomFields\">" +
    		"<customField href=\"#id3\" />" +
    		"</tns:CustomFields>" +
			"<soapenc:Array id=\"id3\" soapenc:arrayType=\"tns:CustomField[1]\">" +
		    "<Item href=\"#id4\" />" +
		   "</soapenc:Array>" +
		   "<tns:CustomField id=\"id4\" xsi:type=\"tns:CustomField\">" +
		   "<Id xsi:type=\"xsd:string\">1</Id>" +
		   "<Value xsi:type=\"xsd:string\">weapon_test</Value>" +
		  "</tns:CustomField>" +
		  "</soap:Body></soap:Envelope>";

		handleSoapRequest("newBug",content,null);
		try
			{
			System.err.println("Writing SoapHandler.out...");
			FileOutputStream fos = new FileOutputStream("SoapHandler.out");
			PrintWriter pw = new PrintWriter(fos);
			String test = "TEST Testing newlines: One 0d0a:\r\nOne 0a:\nTwo 0a:\n\nThree 0a:\n\n\nTwo 0d0a:\r\n\r\nEND";
			String test2 = "\ntest\n";
			pw.write("\nresult:\n"+fixLineTerminators(test));
			pw.write("\nresult2:\n"+fixLineTerminators(test2));
			pw.close();
			}
		catch(Exception e)
			{
			System.err.println("Problems writing ouput file:\n");
			e.printStackTrace();
			}

		}

	/**
	 * Makes every line feed part of a CR LF pair, leaving existing CR LF pairs and lone CRs as
	 * they are. For example, a\nb\r\nc becomes a\r\nb\r\nc, and \n\n becomes \r\n\r\n.
	 */
	public static String fixLineTerminators(String input)
		{
		StringBuffer ret = new StringBuffer("");

		int i = input.indexOf('\n');
		int currentIndex = 0;

		while(i != -1)
			{
			ret.append(input.substring(currentIndex,i));
			// The output is checked instead of the input because the segment before the line feed
			// has just been appended; the length test covers a line feed at position 0.
			if(ret.length() == 0 || ret.charAt(ret.length()-1) != '\r')
				{
				ret.append("\r");
				}
			ret.append("\n");
			currentIndex = i+1;
			try
				{
				i = input.indexOf('\n',currentIndex);
				}
			catch(Exception ex)
				{
				return ret.toString();
				}
			}
		// Text after the last line feed, or all of the input when there is none, is copied
		// unchanged.
		ret.append(input.substring(currentIndex));

		return ret.toString();
		}
	}
