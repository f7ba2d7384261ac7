package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import javax.microedition.content.ContentHandler;
import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;

 public final class InvocationListener implements RequestListener
{
   private Messenger messenger;
   private ChatController settings;
   
   //Data from invocation request.
   private String user = null;
   private String password = null;
   private String token = null;
   
   
   /*
    *    0) Unknown.
    *    1) There is a pending invocation.
    *    2) Application was launched by the application icon.
    */
   private byte state = 0;

   /** The key forwardMessage encrypts with; the receiving instance (openAccountFromLink) decrypts with it. */
   static final String SHARED_KEY = "<shared-key>";
   
   
   
   
   /**
    * Creates a new receiver bound to a specific midlet instance.
    * @param parent the internal midlet instance.
    */
   public InvocationListener(Messenger parent)
   {
      messenger = parent;
      settings = ChatController.getInstance();
   }
   
   /**
    * Normalizes the specified service identifier into the internal service representation, whatever that is.
    * @param service The service identifier that should be normalized.
    * @return Normalized string.
    */
   public static String normalizeServiceName(final String service)
   {
	   if(MiscUtil.matchesText(service.trim(), "yahoo")) return "yah";
	   else if(MiscUtil.matchesText(service.trim(), "gtalk")) return "gta";
	   else return service;
   }
   
   /**
    * Forwards a text message to anothet midlet instance.
    * The text message will be encrypted.
    * @param server The remote user's id.
    * @param txtMessage The message text.
    * @param service The service identifier.
    */
   public final void forwardMessage(String server, String txtMessage, String service)
   {
      Invocation invocation;
      ContentHandler ownHandler;
  
      //this application's instance.
      ownHandler = null;
      try
      {
         ownHandler = Registry.getServer((messenger.getClass().getName()));
      } catch (ContentHandlerException ignore){}
   
      
      ResourceCache appcfg = AppContext.resources;
      
      Registry registry = Registry.getRegistry(messenger.getClass().getName());
      try
      {
   
         //Content handler of the target instance.
         ContentHandler ordInvHandler;
         ordInvHandler = registry.forID(appcfg.getSetting(215), true);
      
         
         if((ownHandler != null) && (ordInvHandler != null))
         {
            String thisApp = ordInvHandler.getAuthority();
            String otherApp;
            if (MiscUtil.isNullOrEmpty(otherApp = ownHandler.getAuthority()) || !otherApp.equals(thisApp)) return;
            
            
            //password for encryting a text message.
            String transPass = SHARED_KEY;
            String enc = MiscUtil.encrypt(transPass, txtMessage);
            
            
            //add user id and serialized text message as arguments.
            invocation = new Invocation(null, null, ordInvHandler.getID());
            String[] args = new String[3];
            args[0] = server;//user id.
            args[1] = enc;//encrypted text message.
            args[2] = service;//service.
            invocation.setArgs(args);
            
            
            //result is not required.
            invocation.setResponseRequired(false);
            registry.invoke(invocation);
            
            //Pause this instance.
            SessionManager.getInstance().onPause();
         }
      }catch(Exception e){/* do nothing */
      }catch(Throwable th){/* do nothing */}
   }
   
   
   // Methods.
    
   /**
    * Answer the state of the content invocation request.
    * @return The state (0 unknown, 1 pending invocation, 2 launched by icon).
    */
   public final byte getState()
   {
      return state;
   }
   
   public final String getUser()
   {
      return user;
   }
   
   public final String getPassword()
   {
      return password;
   }
   
   public final String getToken()
   {
      return token;
   }
   
   
   /**
    * Resets the state of the receiver.
    */
   public final void resetState(byte newState)
   {
      this.state = 0;
   }
   
   /**
    * Register content handler for content invocation.
    */
   public final void registerListener()
   {
      try
      {
         ContentHandlerServer myServer;
         myServer = Registry.getServer(messenger.getClass().getName());
         if(myServer != null)
         {
            myServer.setListener(this);
         }
      }catch(Exception err){/* do nothing */}
   }
   
   
   
   
   
   /**
    * Implement of the request listener interface.
    * @param handler Content handler.
    */
   public final void invocationRequestNotify(ContentHandlerServer handler)
   {
      Invocation request;
      if((request = handler.getRequest(false)) != null)
      {
         String[] args = request.getArgs();
         String mediaType = request.getType();
         if(MiscUtil.isNullOrEmpty(mediaType))
            mediaType = "";
         else
            mediaType = request.getType();         
         
         try
         {
             Messenger.getSharedStore();
             AppCanvas.getInstance();
            
            if(mediaType.compareTo("application/x-ozim") == 0)
            {
               this.state = 2;
               
               String URL = request.getURL();
               if(MiscUtil.isEmptyText(URL)) URL = "";
               
               //Parse parameters.
               String urlUser = "";
               String urlPassword = "";
               int queryIndex = URL.indexOf('?');
               if(queryIndex != -1)
               {
                  urlUser = InvocationListener.extractParam(URL, queryIndex, "u=");
                  urlPassword = InvocationListener.extractParam(URL, queryIndex, "p=");
               }
               this.user = urlUser;
               this.password = urlPassword;
               
               //Continue loading main menu.
               SessionManager.getInstance().finishStart();
            }
            else
            {
               this.state = 1;
               settings.setPendingFlag(true);
               
               //Process parameters.
               this.user = (MiscUtil.isNullOrEmpty(args[0]))? "" : (args[0]);
               this.password = (MiscUtil.isNullOrEmpty(args[1]))? "" : (args[1]);
               this.token = (MiscUtil.isNullOrEmpty(args[2]))? "" : (args[2]);
            }
            
            //Finish.
            handler.finish(request, Invocation.OK);
         }catch(Exception err){/* do nothing */}
      }
   }
   
   
   /**
    * Internal.
    * Extracts the specified parameter from the url.
    * @param url The url.
    * @param baseIndex The starting index of the query in the url.
    * @param param The parameter name followed by the equal sign. For example, `u='.
    * @return Value of the requested parameter. 
    */
   private static String extractParam(final String url, final int baseIndex, final String param)
   {
	  String value = "";
      int valStart, valEnd;
      
      valStart = url.indexOf(param, baseIndex);
      if(valStart != -1)
      {
         valStart += param.length();
         valEnd = url.indexOf('&', valStart);
         if(valEnd != -1)
            value = url.substring(valStart, valEnd);
         else
            value = url.substring(valStart);         
         
         //Process value.
         value = MessengerUtils.decodePercent(value);
         try{value = MiscUtil.encodeText(value);}catch(Exception err){}
      }
      
      return value;
   }
   
   
   
   /**
    * Answers true if the midlet is a valid content handler.
    */
   public final boolean hasHandler()
   {
      Registry registry;
      ContentHandler targetHandler;
      
      registry = Registry.getRegistry(messenger.getClass().getName());
      targetHandler = registry.forID(AppContext.resources.getSetting(215), true);
      
      return targetHandler != null;
   }
}
