/*
 * Holds one request's type code and argument arrays, gives it a transaction id, and renders a
 * batch of such requests into one byte payload. The constructor takes the id from params[0] for
 * types 0 and 22 when it is non-empty; otherwise it takes the next value from a counter kept in
 * network settings slot 150. renderMessages walks the batch from last to first and builds a
 * generator per message for binding 2. It switches on messageType to pick a build method, pulling
 * arguments by fixed position from params, flags, objParams and extras, then joins the results
 * through one generator's firstPayload.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class ClientMessage extends BaseMessage {

  /**
   * Selects the build method in renderMessages; types 0 and 22 also let params[0] supply the
   * transaction id.
   */
  public short messageType;
  public String transactionId;

  /**
   * Passed, together with transactionId, to each WbXmlMessageGenerator.
   */
  private String address;
  /**
   * Read by fixed index per type, so its length must match the type: type 1 reads indices 0
   * through 4, and a shorter array throws ArrayIndexOutOfBoundsException.
   */
  public String[] params;
  private int[] intParams;

  private boolean[] flags;
  /**
   * Element 0 is cast to String[] for types 1, 11, 16, 17, 18 and 29.
   */
  private Object[] objParams;

  private Vector extras;

  private ClientMessage() {

  }

  /**
   * Leaves extras null; types 1, 8, 13 and 18 pass extras on to the generator.
   */
  public ClientMessage(short messageType, String[] params, int[] intParams, boolean[] flags, Object[] objParams, String address) {
    this(messageType, params, intParams, flags, objParams, address, null);
  }

  public ClientMessage(short messageType, String[] params, int[] intParams, boolean[] flags, Object[] objParams, String address, Vector extras) {
    this.messageType = messageType;
    this.params = params;
    this.intParams = intParams;
    this.flags = flags;
    this.objParams = objParams;
    this.address = address;
    this.extras = extras;

    // Any other case, including an empty params[0], uses up one value of the shared counter.
    if(isTransactionType(messageType) && params != null && params.length > 0 && params[0].length() > 0) {
      this.transactionId = params[0];
    }
    else {
      this.transactionId = nextTransactionId();
    }
  }

  /**
   * Renders array of ClientMessages for connection sending.
   */
  public static byte[] renderMessages(ClientMessage[] clienMsgs, short bindingType) {
    Log.log("WVClientMsg.getRenderedMessage");

    // A null or empty batch gives null, not an empty array.
    if (clienMsgs == null || clienMsgs.length == 0 ) {
      Log.log("WVClientMsg.getRenderedMessage Error, aClienMsgs is empty.");
      return null;
    }

    byte[][] payloads = new byte[clienMsgs.length][];
    ClientMessage clienMsg = null;
    RequestBuilder generator = null;

    // Going backwards leaves generator bound to clienMsgs[0]'s id and address when firstPayload
    // runs at the end.
    for(int i=clienMsgs.length-1; i>=0; i--) {
      clienMsg = clienMsgs[i];

      // Only binding 2 creates a generator. With any other binding, generator is still null on the
      // first pass, so the check below returns null.
      if(bindingType == 2) {
        generator = new WbXmlMessageGenerator(clienMsg.transactionId, clienMsg.address);
      }

      if (bindingType == 5) {
        Log.log("WVClientMsg.getRenderedMessage: NO_BINDING ");
        generator = null;
      }

      if(generator == null) {
        Log.log("WVClientMsg.getRenderedWVMessage() No generators in the build!");
        return null;
      }  

      byte[] payload = null;

      // Codes with no case, such as 23 to 27, 30 and 31, leave that slot null; type 32 stores a
      // zero-length array instead.
      switch(clienMsg.messageType) {
      case 0:
        payload = generator.buildLoginRequest();
        break;
      case 1:
        payload = generator.buildFullRequest(
          clienMsg.params[0], clienMsg.params[1], clienMsg.params[2], (String[])clienMsg.objParams[0], 
          clienMsg.params[3], clienMsg.params[4], clienMsg.extras);
        break;
      case 2:
        payload = generator.buildLogoutRequest();
        break;
      case 3:
        payload = generator.buildProfilePreferencesRequest(clienMsg.params[0], clienMsg.flags[0]);
        break;
      case 4:
        payload = generator.buildFopRequest();
        break;
      case 5:
        payload = generator.buildNameRequest(clienMsg.params[0]);
        break;
      case 6:
        payload = generator.buildPreferredCarrierRequest();
        break;
      case 7:
        payload = generator.buildAlertRequest();
        break;
      case 8:
        payload = generator.buildQueueAlertsRequest(clienMsg.extras);
        break;
      case 9:
        payload = generator.buildDiagnosticRequest();
        break;
      case 10:
        payload = generator.buildLogbookRequest();
        break;
      case 11:
        payload = generator.buildAirportSearchRequest(clienMsg.params[0], clienMsg.params[1], clienMsg.params[2], (String[])clienMsg.objParams[0], clienMsg.params[3]);
        break;
      case 12:
        payload = generator.buildToggleRequest(clienMsg.params[0],clienMsg.params[1],clienMsg.params[2],clienMsg.flags[0]); 
      	break;
      case 13:
        payload = generator.buildListedRequest(clienMsg.params[0],clienMsg.params[1],clienMsg.params[2],clienMsg.params[3], clienMsg.extras);
        break;  
      case 14:
        payload = generator.buildIdRequest(clienMsg.params[0]);
        break;
      case 15:         
        // Reads flags[1], so type 15, like type 21, needs at least two flags.
        payload = generator.buildOptionRequest(clienMsg.params[0], clienMsg.params[1], clienMsg.params[2], clienMsg.params[3], clienMsg.flags[1]);
        break;
      case 16:
        payload = generator.buildKeysRequest(clienMsg.params[0], (String[])clienMsg.objParams[0]);
        break;
      case 17:
        payload = generator.buildKeysAltRequest(clienMsg.params[0], (String[])clienMsg.objParams[0]);
        break;    
      case 18:
        payload = generator.buildKeysListRequest(clienMsg.params[0], (String[])clienMsg.objParams[0], clienMsg.extras);
        break;    
      case 19:
        payload = generator.buildDetailRequest(clienMsg.params[0], clienMsg.params[1], clienMsg.params[2], clienMsg.params[3], clienMsg.params[4]);
        break;   
      case 20:
        payload = generator.buildDefaultRequest();
        break;   
      case 21:
        payload = generator.buildWebviewModeRequest(clienMsg.flags[0], clienMsg.flags[1], clienMsg.params[0]);
        break;
      case 22:
        payload = generator.buildAutoVerifyRequest(clienMsg.params[0], clienMsg.params[1]);
        break;
      case 28:
        payload = generator.buildSimpleRequest(clienMsg.params[0]);
        break;    
      case 29:
        payload = generator.buildArrayRequest(clienMsg.params[0], clienMsg.params[1], (String[])clienMsg.objParams[0]);
        break;
      case 32:
    	Log.log("WVClientMsg.getRenderedMessage: case NON_WV_HTTP_REQUEST ");
    	payload = new byte[0];
    	break;
      }

      payloads[i] = payload;
    }

    // Receives every payload in the batch's original order, not only the first.
    return generator.firstPayload(payloads);
  }

  /**
   * True only for types 0 and 22.
   */
  private static boolean isTransactionType(short messageType) {
    if(messageType != 0 && messageType != 22) {
      return false;
    }
    return true;
  }

  /**
   * Returns the next transaction id, wrapping back to 1 after 999.
   */
  private static synchronized String nextTransactionId() {

    // Settings slot 150 holds the last transaction id.
    int sessionNumber = NetworkConfig.getIntSetting((short) 150);

    // If no number has been stored yet, generate one randomly.
    if(sessionNumber <= 0) {
      // Get random number generator.
      Random generator = new Random();

      // Use last three digits.
      int digits = generator.nextInt();
      // Keeps the last three decimal digits and folds values above 500 down by 500. For example,
      // -123456789 gives "789", then 789, then 289, and -1005 gives 5. Draws between -999 and 999
      // pass through unchanged, so the id can be zero or negative. Such a stored value is not
      // positive, so the next call draws a new random value instead of incrementing.
      if((digits >= 1000) || (digits <= -1000)) {
        String string = Integer.toString(digits);
        string = string.substring(string.length() - 3, string.length());
        digits = Integer.parseInt(string);
        if(digits > 500) digits -= 500;
      }

      // Save random number baseline.
      sessionNumber = digits;

      Log.log("Random generated TransactionID=" + digits);
    }
    else {
      // Increment, use 1-999 range.
      if(sessionNumber >= 999)
        sessionNumber = 1;
      else
        sessionNumber += 1;
    }

    // Store session number.
    NetworkConfig.setIntSetting((short) 150, sessionNumber);

    // Return session as string.
    return Integer.toString(sessionNumber);
  }

}
