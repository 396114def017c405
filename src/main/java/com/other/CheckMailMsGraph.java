package com.other;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.identity.InteractiveBrowserCredential;
import com.azure.identity.InteractiveBrowserCredentialBuilder;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.InteractiveRequestParameters;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.http.CustomRequest;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.InternetMessageHeader;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.UserSendMailParameterSet;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.AttachmentCollectionResponse;
import com.microsoft.graph.requests.FileAttachmentRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MessageCollectionPage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base64;

public class CheckMailMsGraph {

	private static GraphServiceClient<okhttp3.Request> graphClient = null;
	private static TokenCredentialAuthProvider authProvider = null;

	public static void initializeGraphAuth(Request req, String applicationId, List<String> scopes) {
		InteractiveBrowserCredentialBuilder builder = new InteractiveBrowserCredentialBuilder()
			.clientId(applicationId);
		HttpHandler.getInstance();
		InteractiveBrowserCredential interactiveCredential = builder
			.redirectUrl(HttpHandler.subst("<SUB URLADD>&page=com.other.SysInfo", req, null)).build();
		authProvider = new TokenCredentialAuthProvider(scopes, interactiveCredential);

		// Create default logger to only log errors
		final DefaultLogger logger = new DefaultLogger();
		graphClient = GraphServiceClient.builder().authenticationProvider(authProvider)
			.logger(logger).buildClient();
	}

	public static String getUserAccessToken() {
		try {
			final URL meUrl = new URL("https://graph.microsoft.com/v1.0/me");
			return authProvider.getAuthorizationTokenAsync(meUrl).get();
		} catch (Exception ex) {
			return null;
		}
	}

	public static LinkedList<Recipient> getRecipientList(Address[] address) {
		LinkedList<Recipient> toRecipientsList = new LinkedList<Recipient>();
		if (address == null) {
			return null;
		}
		for (int i = 0; i < address.length; i++) {
			Recipient toRecipients = new Recipient();
			EmailAddress emailAddress = new EmailAddress();
			emailAddress.address = address[i].toString();
			toRecipients.emailAddress = emailAddress;
			toRecipientsList.add(toRecipients);
		}
		
		return toRecipientsList;
	}
		
	public static void sendMimeMessage(MailMessage mm, MimeMessage msg) {
		GraphServiceClient graphClient = msGraphGetNonDelegatedClient(mm.mContextId);
		
		List<HeaderOption> reqHeaders = new ArrayList<HeaderOption>();
		reqHeaders.add(new HeaderOption("Content-Type", "text/plain"));

		CustomRequest<String> request = 
			new CustomRequest<String>(
				"https://graph.microsoft.com/v1.0/users/mailbox@mail.example/sendMail", 
				graphClient, reqHeaders, String.class);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
	        msg.writeTo(baos);
	        String plainMimeMessage = baos.toString(StandardCharsets.UTF_8.name());
			String b64mimeMessage = Base64.encodeBase64String(baos.toByteArray());
			ExceptionHandler.addMessage("Graph API trying to send MIME message: \n" + plainMimeMessage +
				"\nBase64 encoded: " + b64mimeMessage);
			request.post(b64mimeMessage);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}
	
	public static void addExtraImages(MailMessage mm, Message message, LinkedList<Attachment> attachmentsList) throws MessagingException {
		if (mm != null && "text/html".equals(mm.mContentType)) {
			Hashtable cid = new Hashtable();
			int index = 0;
			String mContent = (String) mm.mContent;

			while ((index = mContent.indexOf("src=\"cid:", index)) >=0) {
				index += 9;
				int end = mContent.indexOf('\"', index);
				if (end >= 0) {
					String filename = mContent.substring(index, end);
					AttachmentDescriptor ad = null;
					BugManager bm = null;
					if (filename != null && filename.length()>0 && !cid.containsKey(filename)) {
						cid.put(filename, true);
						if (filename.startsWith("ViewAttachment")) {
							try {
								int contextId = Integer.parseInt(BugStruct.regexFindGroup("[\\s\\S]*CONTEXT=(\\d+)[\\s\\S]*", filename));
								int attId = Integer.parseInt(BugStruct.regexFindGroup("[\\s\\S]*attachment=A(\\d+)[\\s\\S]*", filename));
								bm = ContextManager.getBugManager(contextId);
								ad = bm.getAttachmentById(attId);
							} catch (Exception ex) {
								ExceptionHandler.handleException(ex);
							}
						}
						String ext = "gif";
						String contentType = "image/gif";
						int extIndex = filename.indexOf('.');
						if (extIndex >= 0) {
							ext = filename.substring(extIndex+1).toLowerCase();
							if ("jpg".equals(ext))
								contentType = "image/jpeg";
							else
								contentType = "image/" + ext;
						}
						try {
							InputStream is = ZipReader.getInstance("").readFile("com/other/" + filename);
							if (ad != null) {		// replace with uploadFile instead of DB string?
								String attachment = bm.getAttachmentContent(ad);
								if ("jpeg".equals(ad.mContentType))
									ad.mContentType = "image/jpeg";
								String type = ad.mContentType;
								if (type == null || type.length() == 0)
									type = MailManager.tryToGetContentType(ad.mOriginalFilename);
								FileAttachment graphAttachment = new FileAttachment();
								graphAttachment.name = filename;		// filename
								graphAttachment.contentType = type;
								graphAttachment.oDataType = "#microsoft.graph.fileAttachment";
								graphAttachment.contentId = filename;
								graphAttachment.contentBytes = attachment.getBytes(MyByteArrayOutputStream.defaultCharset);
								attachmentsList.add(graphAttachment);
								continue;
							}
							if (is == null) {
								try {
									File f = new File("com/other/" + filename);
									if (isInsideFolder(new File("com/other"), f))
										is = new FileInputStream(f);
								} catch (Exception ex2) {}
							}

							if (is == null) {
								File f = new File(filename);		// try actual filename
								if (f.exists() && isInsideFolder(new File(""), f))
									is = new FileInputStream(f);
							}
							
							if (is == null) {		// try emotions
								is = ZipReader.getInstance("").readFile("tiny_mce/plugins/emotions/img/" + filename);
								if (is == null)
									is = ZipReader.getInstance("").readFile("tinymce/plugins/emotions/img/" + filename);
							}
							
							if (is != null) {
								int fileSize = is.available();
								byte[] imageContents = new byte[fileSize];
								is.read(imageContents, 0, fileSize);
								is.close();
					            FileAttachment graphAttachment = new FileAttachment();
					            graphAttachment.name = filename;
					            graphAttachment.contentType = contentType;
					            graphAttachment.oDataType = "#microsoft.graph.fileAttachment";
					            graphAttachment.contentId = filename;
					            graphAttachment.contentBytes = imageContents;
					            attachmentsList.add(graphAttachment);
							}
						} catch (Exception ex) {
							ExceptionHandler.handleException(ex);
						}
					}
				}
			}
		}	
	}
	
	private static boolean isInsideFolder(File base, File f) throws IOException {
		File baseDir = base.getAbsoluteFile().getCanonicalFile();
		return f.getAbsoluteFile().getCanonicalFile().toPath().startsWith(baseDir.toPath());
	}

	// Attaches inline images and the bug's attachments, skipping any that would exceed the size limit
	public static void handleAttachments(Message message, MailMessage mm) throws MessagingException {
		int total = 0;
		BugManager bm = ContextManager.getBugManager(mm.mContextId);
		Vector attachments = null;
		try {
			if (mm.mBugId > 0)
				attachments = bm.getAttachments(mm.mBugId);
		} catch (Exception ex) {}
		boolean foundAtts = false;
		if (attachments == null)
			attachments = new Vector();
        Properties props = ContextManager.getGlobalProperties(mm.mContextId);  // send unhandled attachments flag
        boolean includeEntryAtts = props.get("enableAttachments") != null;	// to not look at uploads in entry via Web - just
        																			// included via mail
		LinkedList<Attachment> attachmentsList = new LinkedList<Attachment>();
		addExtraImages(mm, message, attachmentsList);

		// need to check entry attachments as well
		Enumeration e = attachments.elements();
		while (e.hasMoreElements()) {
			AttachmentDescriptor ad = (AttachmentDescriptor) e.nextElement(); 
			if (ad.mWaitingForScan)
				continue;
			if (mm.mEntryDate != -1L && ad.mAttachmentDate != null && mm.mEntryDate<=ad.mAttachmentDate.getTime()) {
				if (!includeEntryAtts)
					continue;
			} else if (mm.mMailAttIds == null || !mm.mMailAttIds.contains(""+ad.mAttachmentId))
				continue;
			
			if (!foundAtts) {
				foundAtts = true;
			}
	        
			long f_size = ad.getFileSize();
			if (total + f_size > MailManager.ATTACHMENTS_LIMIT) {
				continue;
			}
			total += f_size;
		
			try {
				String attachment = bm.getAttachmentContent(ad);
				if ("jpeg".equals(ad.mContentType))
					ad.mContentType = "image/jpeg";
				String type = ad.mContentType;
				if (type == null || type.length() == 0)
					type = MailManager.tryToGetContentType(ad.mOriginalFilename);
				FileAttachment graphAttachment = new FileAttachment();
				graphAttachment.name = ad.mOriginalFilename;			// filename
				graphAttachment.contentType = type;
				graphAttachment.oDataType = "#microsoft.graph.fileAttachment";
				graphAttachment.contentBytes = attachment.getBytes(MyByteArrayOutputStream.defaultCharset);
				attachmentsList.add(graphAttachment);
		    } catch (Exception ex) {
		    	ExceptionHandler.handleException(ex);
		    }
		}
			
		AttachmentCollectionResponse attachmentCollectionResponse = new AttachmentCollectionResponse();
		attachmentCollectionResponse.value = attachmentsList;
		AttachmentCollectionPage attachmentCollectionPage = new AttachmentCollectionPage(attachmentCollectionResponse, null);
		message.attachments = attachmentCollectionPage;
	}
	
	public static void msGraphConvertMessage(MailMessage mm, MimeMessage msg) throws Exception {
		GraphServiceClient graphClient = msGraphGetNonDelegatedClient(mm.mContextId, true);
		
		Message message = new Message();		// what if no subject?
		message.subject = mm.mSubject;
		ItemBody body = new ItemBody();
		body.contentType = BodyType.HTML;
		if (!(mm.mContent instanceof Multipart)) {
			try {
				if (mm.mContent == null && mm.mMessageText != null) {		// can we just copy the Multipart into here?
					body.content = mm.mMessageText;
				} else
					body.content = mm.mContent.toString();
			} catch (Exception ex) {
				ExceptionHandler.addMessage("Problem when sending message ["+message.subject+"]: content type not handled? "+mm.mContent);
			}
		}
		message.body = body;		// might be an array in one part, specified in mime encoding type

		Address[] address = msg.getRecipients(javax.mail.Message.RecipientType.TO);
		message.toRecipients = getRecipientList(address);

		address = msg.getRecipients(javax.mail.Message.RecipientType.CC);
		message.ccRecipients = getRecipientList(address);

		address = msg.getRecipients(javax.mail.Message.RecipientType.BCC);
		message.bccRecipients = getRecipientList(address);
		
		boolean saveToSentItems = ContextManager.getGlobalProperties(0).get("msGraphSaveToSentItems") != null;
		
		LinkedList<InternetMessageHeader> messageHeaders = new LinkedList<InternetMessageHeader>();

		// headers are converted but not added to the message
		@SuppressWarnings("unchecked")
		Enumeration<Header> headers = msg.getAllHeaders();
		while (headers.hasMoreElements()) {
			Header h = headers.nextElement();
			InternetMessageHeader graphHeader = new InternetMessageHeader();
			graphHeader.name = h.getName();
			graphHeader.value = h.getValue();
		}
			
		Hashtable mailSettings = ContextManager.getGlobalProperties(mm.mContextId);
		if (mailSettings == null) {
			ExceptionHandler.addMessage("Problem when sending message ["+message.subject+"]: mail settings emtpty? "+mm.mContent);
			return;
		}

		String userId = "";
		try {
			userId = (String) mailSettings.get("from");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
    	try {
    		handleAttachments(message, mm);
			graphClient.users(userId)
		    	.sendMail(UserSendMailParameterSet
		    	.newBuilder()
		    	.withMessage(message)
		    	.withSaveToSentItems(saveToSentItems)
		    	.build())
		    	.buildRequest()
		    	.post();
    	} catch (Exception ex) {
    		ExceptionHandler.handleException(ex);
    	}

    	// Multipart handling below is not used yet
		boolean done = true;
		if (done)
			return;
		
    	if (msg.getContent() instanceof Multipart) {
    		com.microsoft.graph.core.Multipart graphMp = new com.microsoft.graph.core.Multipart();
    		Multipart mp = (Multipart) msg.getContent();
			int n = mp.getCount();
			for (int i=0; i<n; i++) {
				try {
					Part part = mp.getBodyPart(i);
					String disp = part.getContentType();
					if (part instanceof MimeBodyPart) {
						MimeBodyPart mbp = (MimeBodyPart) part; 
						String contentType = mbp.getContentType();
	          			if ("text/html".equals(contentType) || "text/plain".equals(contentType)) {
	          				graphMp.addPart(contentType, ((String)mbp.getContent()).getBytes());
	          			}
					}
				} catch (Exception e) {
                	ExceptionHandler.handleException(e);
				}
			}
    	}
        
    	
	}
	
	public void msGraphSendEmailFromRun(MailMessage mm) throws Exception {
	}
	
	public static void msGraphTest(Request req) {
		// Interactive token test; returns immediately
		final boolean testNotDelegated = true;
		if (testNotDelegated)
			return;
		
		Properties oAuthProperties = new Properties();
		oAuthProperties.put("app.id", "YOUR_APP_ID");
		oAuthProperties.put("app.scopes", "User.Read,MailboxSettings.Read,Calendars.ReadWrite");

		final String appId = oAuthProperties.getProperty("app.id");
		final List<String> appScopes = Arrays.asList(oAuthProperties.getProperty("app.scopes").split(","));

		String clientId = "";
		String clientSecret = "";
		String tenantId = "";
		String userId = "";

		final List<String> defaultScope = Collections.singletonList(GRAPH_DEFAULT_SCOPE);

		clientId = "YOUR_CLIENT_ID";
		clientSecret = "YOUR_CLIENT_SECRET";
		tenantId = "YOUR_TENANT_ID";
		
		try {
			PublicClientApplication publicClientApplication = PublicClientApplication
					.builder(clientId)
					.authority("https://login.microsoftonline.com/" + tenantId + "/oauth2/token")
					.build();
			InteractiveRequestParameters parameters = InteractiveRequestParameters
					.builder(new URI("http://localhost"))
					.scopes(new HashSet<>(defaultScope))
					.build();
					IAuthenticationResult result = publicClientApplication.acquireToken(parameters).join();
	    } catch (Exception ex) {
	    	ExceptionHandler.handleException(ex);
	    }
	}
	
	public static void msGraphTestDelegatedV1(Request req) {

		// Interactive token test
		
		Properties oAuthProperties = new Properties();
		oAuthProperties.put("app.id", "YOUR_APP_ID");
		oAuthProperties.put("app.scopes", "User.Read,MailboxSettings.Read,Calendars.ReadWrite");

		final String appId = oAuthProperties.getProperty("app.id");
		final List<String> appScopes = Arrays.asList(oAuthProperties.getProperty("app.scopes").split(","));

		String clientId = "";
		String clientSecret = "";
		String tenantId = "";
		String userId = "";

		final List<String> defaultScope = Collections.singletonList(GRAPH_DEFAULT_SCOPE);

		clientId = "YOUR_CLIENT_ID";
		clientSecret = "YOUR_CLIENT_SECRET";
		tenantId = "YOUR_TENANT_ID";
		
		try {
			PublicClientApplication publicClientApplication = PublicClientApplication
					.builder(clientId)
					.authority("https://login.microsoftonline.com/" + tenantId + "/oauth2/token")
					.build();
			InteractiveRequestParameters parameters = InteractiveRequestParameters
					.builder(new URI("http://localhost"))
					.scopes(new HashSet<>(defaultScope))
					.build();
					IAuthenticationResult result = publicClientApplication.acquireToken(parameters).join();						
	    } catch (Exception ex) {
	    	ExceptionHandler.handleException(ex);
	    }
	}
	
	public static GraphServiceClient msGraphGetNonDelegatedClient(int contextId) {
		return msGraphGetNonDelegatedClient(contextId, false);
	}
	
	// Builds an app-only Graph client from the context's mail settings (or the global SMTP settings)
	public static GraphServiceClient msGraphGetNonDelegatedClient(int contextId, boolean smtp) {
		String clientId = "";
		String clientSecret = "";
		String tenantId = "";
		String userId = "";

		Hashtable mailSettings = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.MAIL_SERVER);
		if (smtp)		// use global settings for SMTP
			mailSettings = ContextManager.getGlobalProperties(contextId);
		if (mailSettings == null) {
			return null;
		}

		if (smtp) {
			try {
				tenantId = (String) mailSettings.get("smtpserver");
				clientId = (String) mailSettings.get("smtpusername");
				userId = (String) mailSettings.get("from");
				clientSecret = AdminMailServer.getIntegerPassword((String) mailSettings.get("smtppassword"));
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}	
		} else {
			try {
				tenantId = (String) mailSettings.get("hostname");
				clientId = (String) mailSettings.get("username");
				userId = (String) mailSettings.get("msGraphUser");
				clientSecret = AdminMailServer.getIntegerPassword((String) mailSettings.get("password"));
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
			
		}
	
		try {
			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(clientId)
					.clientSecret(clientSecret)
					.tenantId(tenantId)
					.build();
			List<String> defaultScope = Collections.singletonList(GRAPH_DEFAULT_SCOPE);
			TokenCredentialAuthProvider tokenCredentialAuthProvider =
					new TokenCredentialAuthProvider(defaultScope, clientSecretCredential);

			GraphServiceClient graphClient =
				GraphServiceClient.builder().authenticationProvider(tokenCredentialAuthProvider).buildClient();
			graphClient.getLogger().setLoggingLevel(LoggerLevel.DEBUG);
			return graphClient;
	    } catch (Exception ex) {
	    	ExceptionHandler.handleException(ex);
	    	return null;
	    }
	}

	public static StringBuffer msGraphGo(int contextId, StringBuffer sb) {
		return msGraphNotDelegated(contextId, sb);
	}
	
	static final String GRAPH_DEFAULT_SCOPE = "https://graph.microsoft.com/.default";

	// Reads unread inbox messages with app-only credentials and creates or updates bugs from them
	public static StringBuffer msGraphNotDelegated(int contextId, StringBuffer sb) {
		
		Hashtable mailSettings = ContextManager.getConfigInfo(contextId).getHashtable(ConfigInfo.MAIL_SERVER);
		if (mailSettings == null) {
			sb.append("No mail settings?");
			return sb;
		}

		String userId = "";
		
		try {
			userId = (String) mailSettings.get("msGraphUser");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
		
		try {
			GraphServiceClient graphClient = msGraphGetNonDelegatedClient(contextId);
			MessageCollectionPage mcp = graphClient.users(userId).mailFolders("inbox").messages().buildRequest().filter("isRead eq false").get();
            Vector messagesToProcess = new Vector();
            int pageCount = 0;
            
            boolean disableIncomingMail = ContextManager.getGlobalProperties(0).get("disableIncomingMail") != null;
            if (disableIncomingMail)
            	sb.append("<b>NOTE: Incoming mail is disabled! Any messages found will be left unread and no tickets will be created/updated.</b><br>\n");

            while (mcp != null) {
            	pageCount++;

            	for (int i=0; i<mcp.getCurrentPage().size(); i++) {
            		Message m = mcp.getCurrentPage().get(i);
            		if (m.isRead.equals(false)) {
            			// the list request doesn't return all headers, so fetch the message again
                		String selectProperties = "id,subject,receivedDateTime,sentDateTime,from,toRecipients,ccRecipients,bccRecipients,replyTo,internetMessageHeaders,singleValueExtendedProperties,bodyPreview,body,hasAttachments,sender,categories,parentFolderId,conversationId,conversationIndex,isDeliveryReceiptRequested,isReadReceiptRequested,isRead,isDraft,webLink,inferenceClassification,flag";
            			Message mreq = graphClient.users(userId).messages(m.id).buildRequest().select(selectProperties).get();
            			
            			boolean skipMessage = false;
            			for (int hIndex=0; mreq.internetMessageHeaders != null && hIndex<mreq.internetMessageHeaders.size(); hIndex++) {
            				InternetMessageHeader header = mreq.internetMessageHeaders.get(hIndex);
            				if (header.name.equals("Auto-Submitted") && !header.value.equals("no")) {
            					skipMessage = true;
            					sb.append("Skipping auto-reply: " + m.subject + "<br>");
            					break;
            				} else if (header.name.equals("X-Server-Vendor") && "Exampleware".equals(header.value)) {
                				sb.append("Ignoring message originally sent from Exampleware<br>");
            				}
            			}
            			
            			if (!skipMessage && !disableIncomingMail) {
            				messagesToProcess.add(m);
		            		sb.append("<br>MS Graph unread message: " + m.subject);
            			}
            		} else
			            sb.append("<br>MS Graph skipped read message: " + m.subject);
            	}

            	if (mcp.getNextPage() == null)
            		mcp = null;
            	else
            		mcp = mcp.getNextPage().buildRequest().get();
            }
            
            if (messagesToProcess.size() > 0)
            	sb.append("<br>Processing " + messagesToProcess.size() + " message(s)<br><br>");
            
            for (int i=messagesToProcess.size()-1; i>=0; i--) {
            	Message m = (Message) messagesToProcess.get(i);
            	
            	MessageData md = graphConvertToMessageData(m, contextId);
    			sb.append("<br>Processing message from [" + md.mEntered + "]: " + md.mSubject + "<br>");

            	graphGetAttachments(graphClient, md, m.id, userId);
            	CheckMail cm = CheckMail.getInstance(md.mContextId);
            	
                cm.newBug(md, sb, md.mContextId);
                
                Message mPatch = new Message();
                mPatch.isRead = new Boolean(true);
                graphClient.users(userId).messages(m.id).buildRequest().patch(mPatch);
            }
        } catch (Exception ex) {
        	ExceptionHandler.handleException(ex);
        }

        boolean stop = true;
		if (stop)
        return sb;
		
		return null;
	}
	
	public static MessageData graphConvertToMessageData(Message m, int contextId) {
    	MessageData md = new MessageData(contextId);

    	md.mMultipart = false;
    	try {
    		md.mSubject = m.subject;
    		if (md.mSubject == null)
    			md.mSubject = "";
    		md.mEntered = m.from.emailAddress.address;
    		try {
	    		md.mTo = "";
	    		for (int toIndex=0; toIndex<m.toRecipients.size(); toIndex++) {
	    			if (md.mTo.length() != 0)
	    				md.mTo += ",";
	    			md.mTo += m.toRecipients.get(toIndex).emailAddress.address; 
	    		}
    		} catch (Exception ex) {}
    		try {
	    		for (int toIndex=0; toIndex<m.replyTo.size(); toIndex++) {
	    			if (md.mReplyTo == null)
	    				md.mReplyTo = "";
	    			if (md.mReplyTo.length() != 0)
	    				md.mReplyTo += ",";
	    			md.mReplyTo += m.replyTo.get(toIndex).emailAddress.address; 
	    		}
    		} catch (Exception ex) {}
    		if (md.mReplyTo==null || md.mReplyTo.isEmpty())
    			md.mReplyTo = md.mEntered;
    		
            ConfigInfo ci = ConfigInfo.getInstance(contextId);
            Hashtable mailServer = ci.getHashtable(ConfigInfo.MAIL_SERVER);
            Hashtable mailSettings = ContextManager.getGlobalProperties(contextId);
            Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
            String idString = HttpHandler.subst("<SUB sBUGID>", null, strings);
    		Properties props = ContextManager.getGlobalProperties(0);
    		String alternateSecurityString = props.getProperty("alternateSecurityString");
            Hashtable mailsettings = ci.getHashtable(ConfigInfo.MAIL_SERVER);
            if (alternateSecurityString != null) {
                mailsettings.put("alternateSecurityString", alternateSecurityString);
                ci.updateHashtable(ConfigInfo.MAIL_SERVER, mailsettings);
                props.remove("alternateSecurityString");
                ContextManager.getConfigInfo(0).updateHashtable(ConfigInfo.SERVER, props);
                ContextManager.getInstance().setGlobalProperties();
            }
            alternateSecurityString = (String)mailsettings.get("alternateSecurityString");

            if (alternateSecurityString != null && alternateSecurityString.trim().length() > 0) {
            	alternateSecurityString = CheckMailSearch.substitute(alternateSecurityString, "<SUB SLASH>", "\\");
            	md.mBugId = CheckMailSearch.findGroup(md.mSubject, alternateSecurityString);
            }
    		else if (md.mSubject != null && md.mSubject.indexOf('[') >= 0) {
    			md.mBugId = CheckMailSearch.findGroup(md.mSubject, "\\[" + idString + "-(\\d+)-\\d+]");
        		md.mSeed = CheckMailSearch.findGroup(md.mSubject, "\\[" + idString + "-\\d+-(\\d+)]");
    		}
    		md.mUpdate = !md.mBugId.equals("");

 	       	md.mHeader = "Subject: " + md.mSubject + "\r\nTo: " + md.mTo + "\r\nFrom: " + md.mEntered + "\r\n\r\n";
 	       	
            if (mailsettings.get("disableAddHeader") == null)
 	       		md.mContent.append(md.mHeader);

 	       	MailServerLogger.addMessage("New Retrieval message: " + md.mHeader, contextId);

		       ExceptionHandler.addMessage("MS Graph: read message "+ (m.hasAttachments ? "ATT!! " : "") + "[" + md.mSubject + "]");
		       
		       MessageDataPart mdp =  new MessageDataPart(contextId);
		       if (m.body.contentType.equals(BodyType.HTML)) {
		    	   mdp.mContentType = 0;
		       } else if (m.body.contentType.equals(BodyType.TEXT)) {
		    	   mdp.mContentType = 1;
		       }
		       mdp.mContent = m.body.content;

		       CheckMail.getAttachments(mdp, md.mAttachments, md.mContent, contextId, md.mUpdate);   
		     
	           AttachmentCollectionPage attachmentsInfo = m.attachments;

			   for (int j = 0; attachmentsInfo != null && j < attachmentsInfo.getCount(); j++) {
			  	 Attachment attachment = attachmentsInfo.getCurrentPage().get(j);
			  	 
			  	 if (attachment.oDataType.equals("#microsoft.graph.fileAttachment")) {
			   		// Get the attachment
			   		 FileAttachment fileAttachment = (FileAttachment) attachment;
			   		 		   
			   		 byte[] attCont = fileAttachment.contentBytes;
			   		 CheckMail.getAttachments(fileAttachment, md.mAttachments, md.mContent, contextId, md.mUpdate);
			  	 }
			   }
			   
    	} catch (Exception ex) {
    		ExceptionHandler.appendMessage("Context: " + contextId);
    		ExceptionHandler.appendMessage("Subject: " + md.mSubject);
    		ExceptionHandler.handleException(ex);
    	}

		return md;
	}
		
	public static Vector graphGetAttachments(GraphServiceClient graphClient, MessageData md, String mailId, String userId) {

		Vector atts = new Vector();
		
	  	 List<Attachment> attachmentsInfo = graphClient
	  			.users(userId)
	  			.messages(mailId)
		   		.attachments()
		   		.buildRequest()
		   		.select("id,contentType,size")
		   		.get().getCurrentPage();

		 for (Attachment attachment: attachmentsInfo) {
		  	 	 
		  	 if (attachment.oDataType.equals("#microsoft.graph.fileAttachment")) {
		   		// Get the attachment
				String requestUrl =
					graphClient.users(userId).messages(mailId).attachments(attachment.id).buildRequest().getRequestUrl().toString();
					FileAttachmentRequestBuilder requestBuilder = new FileAttachmentRequestBuilder(requestUrl, graphClient, null);
					FileAttachment fileAttachment = requestBuilder.buildRequest().get();

		   		int size = fileAttachment.size;
		   		String contentId = fileAttachment.contentId;
		   		String contentType = fileAttachment.contentType;
		   		String name = fileAttachment.name;
		   		byte[] content = fileAttachment.contentBytes;
		   		InputStream is = new ByteArrayInputStream(content);
		   		CheckMail.getBinaryAttachment(0, md.mAttachments, contentId, contentType, name, is, size);
		  	 }
		 }		

		return atts;
	}
}
