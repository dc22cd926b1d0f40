/*
 * Posts one request to the enrollment server and then runs any follow-up agent that the reply
 * names. A subclass supplies getDescription, prepare, handleResponse and handleAfariaException,
 * and execute calls them around the HTTP post. readCallback turns an XML element into an agent: it
 * looks up the "agent" attribute in a fixed name-to-class table and passes the element text as the
 * endpoint path. Between steps, execute checks whether an enclosing EnrollmentThread has asked to
 * stop, and aborts with InterruptedException if so.
 */
package com.Android.Afaria.enrollment.callback;

import android.content.Context;
import android.util.Base64;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionAgent;
import com.Android.Afaria.enrollment.CheckinAgent;
import com.Android.Afaria.enrollment.EnrollmentThread;
import com.Android.Afaria.enrollment.KeyRequestAgent;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.policy.PolicyAgent;
import com.Android.Afaria.policy.inventory.InventoryAgent;
import com.Android.Afaria.progressbar.ProgressBroadcastReceiver;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.httpconnection.HttpResponse;
import com.Android.Afaria.transport.httpconnection.PostRequest;
import com.Android.Afaria.transport.httpconnection.ServerType;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.XmlUtils;

public abstract class CallbackAgent extends Thread {
  private static final String Tag = "Enrollment";
  private static final String AgentAttribute = "agent";
  public static final String Callback = "Callback";

  /**
   * Stays null if the request could not be built; addHeader, setPostData and setPublicKeyEntity
   * then do nothing, and run skips execution.
   */
  private PostRequest m_postRequest = null;
  protected final Context context;
  /**
   * Set together with m_privateKey only by generateKeyPair; both stay null until it is called.
   */
  private RSAPublicKey m_publicKey;
  private RSAPrivateKey m_privateKey;

  public CallbackAgent(Context context, String path) {
    this.context = context;
    String newPath;
    // Drops one leading slash before the path reaches PostRequest, so "/checkin" becomes
    // "checkin".
    if (path.startsWith("/"))
      newPath = path.substring(1);
    else
      newPath = path;
    try {
      m_postRequest = new PostRequest(ServerType.Enrollment, newPath);
    } catch (IOException e) {
      DebugLogger.logError(Tag, "Failed to initialize the request object to the enrollment server.  Exception: " +
          e.getLocalizedMessage(), e);
    }
  }

  /**
   * Returns true when the response names no follow-up agent. Otherwise it runs that agent
   * synchronously on this thread and returns its result, so a chain of callbacks nests inside the
   * first execute call.
   */
  private boolean executeCallback(HttpResponse response) {
    return response.fetchCallback(context) != null
        ? response.fetchCallback(context).execute()
        : true;
  }

  /**
   * Builds a fresh map on each call. Because put returns the previous value for a key, a repeated
   * name makes noError false and the lookup fails instead of silently replacing a class.
   */
  private static HashMap<String, Class<? extends CallbackAgent>> getCallbackAgents() {
    HashMap<String, Class<? extends CallbackAgent>> map = new HashMap<String, Class<? extends CallbackAgent>>();
    boolean noError = true;
    noError &= (map.put("KeyRequestAgent", KeyRequestAgent.class) == null);
    noError &= (map.put("CheckinAgent", CheckinAgent.class) == null);
    noError &= (map.put("PolicyAgent", PolicyAgent.class) == null);
    noError &= (map.put("InventoryAgent", InventoryAgent.class) == null);
    noError &= (map.put("SessionAgent", SessionAgent.class) == null);
    if (!noError)
      throw new IllegalStateException("Agents in hashmap are not unique!");
    return map;
  }

  /**
   * Has an effect only when the calling thread is an EnrollmentThread; on any other thread it
   * never throws.
   */
  private void isParentThreadCancelled() throws InterruptedException
    {
      if (Thread.currentThread() instanceof EnrollmentThread) {
        if (((EnrollmentThread)Thread.currentThread()).isStopRequested()) {
          throw new InterruptedException();
        }
      } 
    }

  public static CallbackAgent readCallback(Context context, String xml) {
    Document doc = XmlUtils.parseDocument(xml);
    return (readCallback(context, doc.getDocumentElement()));
  }

  /**
   * Expects an element whose "agent" attribute is a key from getCallbackAgents and whose text is
   * the endpoint path; a null element yields null. Before building the agent, it records in
   * ClientProperties that the server uses callbacks.
   */
  public static CallbackAgent readCallback(Context context, Element element) {
    if (element != null) {
      String agent = element.getAttribute(AgentAttribute);
      String path = element.getTextContent();
      if (agent != null) {
        ClientProperties.setBoolean("CallbackSupport", true);
        return (resolveAgent(context, agent, path));
      }
    }
    return (null);
  }

  private static CallbackAgent resolveAgent(Context context, String agent, String path) {
    if (agent == null || path == null)
      throw new IllegalArgumentException("Invalid agent or path for callback");
    try {
      // An unknown agent name makes get return null. The resulting exception, like any constructor
      // failure, is rethrown below as IllegalStateException naming the agent. getConstructor finds
      // only public constructors, so each listed class needs a public (Context, String) one.
      Class<? extends CallbackAgent> agentClass = getCallbackAgents().get(agent);
      // Agents are built from the context and the endpoint path
      Constructor<? extends CallbackAgent> constructor = agentClass.getConstructor(Context.class, String.class);
      constructor.setAccessible(true);
      return constructor.newInstance(context, path);
    } catch (Exception e) {
      throw new IllegalStateException("Callback Agent is not properly setup for: " + agent);
    }
  }

  public void addHeader(String name, String value) {
    if (m_postRequest != null)
      m_postRequest.setHeader(name, value);
  }

  /**
   * Lets the InterruptedException rethrown below escape without a throws clause, so cancellation
   * reaches the caller or the enclosing callback chain.
   */
  @SneakyThrows
  public boolean execute() {
    // Stays false on every failure path. It becomes true only when the post succeeds and both
    // handleResponse and the follow-up callback return true.
    boolean success = false;

    try {
      DebugLogger.logInfo(Tag, "Executing: " + getDescription());
      ProgressBroadcastReceiver.sendProgress(getClass().getSimpleName(), "EXECUTING");

      // Cancellation is checked before and after each blocking step, so a stop request takes
      // effect between prepare, the post, response handling and the callback.
      isParentThreadCancelled();

      prepare();
      
      isParentThreadCancelled();

      HttpResponse response = new HttpResponse(m_postRequest);
      if (response.execute()) {

        isParentThreadCancelled();

        success = handleResponse(response);
        
        isParentThreadCancelled();
        
        success &= executeCallback(response);
      }
    } catch (AfariaException afariaException) {
      handleAfariaException(afariaException);
    } catch (InterruptedException e) {
      DebugLogger.logDebug(Tag, this.getClass().getSimpleName() + " thread interrupted. Throw interruption to parent thread/callback");
      throw e;
    } catch (Exception exp) {
      DebugLogger.logError(Tag, "CallbackAgent.execute(): ", exp);
    }
    return success;
  }

  /**
   * Must be called before setPublicKeyEntity, which sends nothing while either key is null.
   */
  public void generateKeyPair(int keySize) throws NoSuchAlgorithmException {
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
    keyGen.initialize(keySize);
    KeyPair pair = keyGen.generateKeyPair();

    m_publicKey = (RSAPublicKey) pair.getPublic();
    m_privateKey = (RSAPrivateKey) pair.getPrivate();
  }

  protected abstract String getDescription();

  protected RSAPrivateKey getPrivateKey() {
    return m_privateKey;
  }

  protected RSAPublicKey getPublicKey() {
    return m_publicKey;
  }

  protected abstract void handleAfariaException(AfariaException afariaException);

  protected abstract boolean handleResponse(HttpResponse response) throws AfariaException;

  protected abstract void prepare();

  @Override
  public void run() {
    // Runs execute only when the request was built and its URL has a host. The result is logged,
    // not returned, and exceptions are logged so the thread ends without propagating them.
    if (m_postRequest != null && m_postRequest.getUrl() != null && m_postRequest.getUrl().getHost() != null) {
      DebugLogger.logDebug(Tag, "Executing Agent on separate thread");
      try {
        DebugLogger.logDebug(Tag, "CallbackAgent.run(): " + execute());
      } catch (Exception exp) {
        DebugLogger.logError(Tag, "CallbackAgent.run(): ", exp);
      }
    } else {
      DebugLogger.logInfo(Tag, "Attempted to run the connection agent without a valid address.");
    }
  }

  public void setPostData(String data) {
    if (m_postRequest != null) {
      m_postRequest.setStringData(data);
    }
  }

  public void setPostData(byte[] data) {
    if (m_postRequest != null) {
      m_postRequest.setByteData(data);
    }
  }
  
  /**
   * Replaces any body set by setPostData with the public key in PEM armour. Base64.DEFAULT wraps
   * lines and ends with a newline, so the END marker starts on its own line.
   */
  public void setPublicKeyEntity() {
    if (m_postRequest != null && m_publicKey != null && m_privateKey != null) {
      String publicKeyPem =
          "-----BEGIN RSA PUBLIC KEY-----\n"
              + Base64.encodeToString(m_publicKey.getEncoded(), Base64.DEFAULT)
              + "-----END RSA PUBLIC KEY-----\n";
      m_postRequest.setStringData(publicKeyPem);
    }
  }
}
