/*
 * Queues protocol tasks, sends each one over HTTP, and hands completed tasks back to the caller
 * through pollFinishedSequence. run() repeatedly drains pendingSequences and, while offline,
 * queues timed type-33 poll tasks per account, with an idle backoff. Mode-2 tasks go through
 * openConnection and handlePendingWbXmlSequence as WBXML, and mode-3 tasks are passed to per-type
 * request helpers. checkFinishedSequence moves done tasks from pendingSequences to
 * finishedSequences, which is the state shared by every path, along with blockedAccounts,
 * activeSequence and pollDeadline. Some responses are written to a record store as phase 4, kept
 * in sentSequences, and later replayed through flushSentSequences.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

public final class ProtocolStack implements Runnable {
  // Polling control
  public static boolean skipPoll = false;
  /**
   * Completed tasks waiting for the caller, taken oldest-first from index 0 by
   * pollFinishedSequence and filled by handleErrors, checkFinishedSequence and the
   * rejected-element path.
   */
  private Vector finishedSequences;
  /**
   * Work queue, shared by reference with WbxmlParser and TableHolder so they see the same
   * additions and removals; every index loop over it steps its index back after removing the
   * current element.
   */
  private Vector pendingSequences;
  private HttpManager httpClient;
  private WbxmlParser responseReader;
  /**
   * Absolute time in ms, armed 60 s after a connection opens or after going online; 0 means no
   * deadline, and pollFinishedSequence clears it once it passes while offline.
   */
  private long pollDeadline;
  /**
   * Poll period in ms, shared by all instances; -1 disables timed polls in run() until
   * setPollInterval or resetPollInterval sets a positive value.
   */
  private static long pollIntervalMs = -1L;
  /**
   * Changed only through setOnline; while true, run() queues no timed polls and
   * pollFinishedSequence drops any deadline.
   */
  private boolean online;
  /**
   * Message connection opened from ChatController.sLocale by the constructor; it stays null when
   * that text is empty or opening fails.
   */
  private MessageConnection smsConnection;
  private boolean started = false;

  // Account management
  private Vector blockedAccounts;
  /**
   * Pause between passes of run(), adjustable through setSleepMs.
   */
  private int sleepMs = 250;

  /**
   * Task that currently owns the HTTP exchange, set by openConnection or when a stored response is
   * replayed, and cleared when that task ends; blockAccount fails it directly.
   */
  public ProtocolTask activeSequence = null;
  /**
   * Static, so parsing of responses is serialized across all stacks, not just within this one.
   */
  private static Object responseLock = new Object();
  /**
   * Position in inactivePollMinutes; it moves up one per idle poll pass, stops at the last slot,
   * and returns to 0 when the user is active again or resetPollInterval runs.
   */
  private int pollBackoffIndex = 0;
  private final int[] activePollMinutes = { 1, 4, 5 };
  /**
   * Idle poll periods in minutes: the first idle pass waits 1 minute, and every later one waits 5.
   */
  private final int[] inactivePollMinutes = { 1, 5 };

  private boolean pollEnabled;
  /**
   * Set when a poll pass finds no activity for over 30 s; cleared by run() once activity is seen
   * again.
   */
  private boolean userInactive = false;
  /**
   * Created lazily; holds tasks whose results are kept after sending, which flushSentSequences can
   * queue again and removeSentSequence takes out.
   */
  private Vector sentSequences;
  private Catalog accounts;
  /**
   * Most recently constructed stack, returned by getInstance.
   */
  private static ProtocolStack instance;
  private SessionManager statusTracker;
  /**
   * Cleared at the start of each openConnection and set only when the element fails isValid; it
   * lets handlePendingWbXmlSequence tell a rejected element (true) from a stream that could not be
   * opened (false).
   */
  private boolean connectionFailed = false;

  OutputStream outputStream = null;

  int lastStatus = 0;
  int lastBytes = 0;
  /**
   * Created and started on the first startSessionFor call; stopSessionPoll shuts it down and drops
   * it.
   */
  private MessageProcessor sessionPoller;

  StreamConnection streamConnection = null;
  DataInputStream dataStream = null;

  /**
   * Builds the queues and collaborators around the given account catalog and starts offline; when
   * ChatController.sLocale is not empty it is opened as a message connection with a
   * MessageReceiver attached, and any failure there is swallowed so the stack still works without
   * it.
   */
  public ProtocolStack(Catalog accounts) {
    this.accounts = accounts;
    // Each construction replaces the shared instance, so getInstance returns the last stack built.
    instance = this;
    statusTracker = SessionManager.getInstance();
    finishedSequences = new Vector(30);
    pendingSequences = new Vector(15, 1);
    blockedAccounts = new Vector();
    httpClient = new HttpManager();
    // The parser and TableHolder receive the same pendingSequences Vector, not a copy, so changes
    // they make show up in this class.
    responseReader = new WbxmlParser(this, pendingSequences);
    new TableHolder(this, pendingSequences);
    ProtocolTask.refreshTimestamp();

    if (!MiscUtil.isEmptyText(ChatController.sLocale)) {
      try {
        smsConnection = (MessageConnection) Connector
            .open(ChatController.sLocale);
        if (smsConnection != null) {
          new MessageReceiver(this, smsConnection);
        }
      } catch (Exception e) {
        new StringBuffer().append("ProtocolStack::constructor() 1 - ")
            .append(e.toString()).toString();
      }
    }
    online = false;
  }

  public static ProtocolStack getInstance() {
    return instance;
  }

  /**
   * Appends the task to the end of the queue without checking for duplicates; null is rejected and
   * reported as false.
   */
  public final boolean addSequence(ProtocolTask sequence) {
    boolean added = true;
    if (sequence != null) {
      pendingSequences.addElement(sequence);
    } else {
      added = false;
    }
    return added;
  }

  /**
   * Works as a watchdog as well as a dequeue: it may restart the sender before returning the
   * oldest finished task, or null when there is none.
   */
  public final ProtocolTask pollFinishedSequence() {

    // Offline with an expired deadline: the sender is restarted only if a task is still active,
    // and the deadline is cleared either way so this fires once per deadline.
    if (!online) {
      if ((pollDeadline != 0) && (pollDeadline < System.currentTimeMillis())) {
        if (activeSequence != null) {
          startSender();
        }
        pollDeadline = 0;
      }
    } else {
      pollDeadline = 0;
    }
    // A task whose account was blocked mid-exchange also restarts the sender, except for type 287,
    // which is let through for blocked accounts.
    if (activeSequence != null) {
      if (activeSequence.getType() != 287) {
        if (blockedAccounts.contains(activeSequence.getAccount())) {
          startSender();
        }
      }
    }

    // The local copy shadows the field; an element is removed by identity after it is read, which
    // keeps the order oldest-first.
    Vector finishedSequences = this.finishedSequences;
    ProtocolTask result = null;
    if ((finishedSequences != null) && (finishedSequences.size() > 0)) {
      result = (ProtocolTask) finishedSequences.elementAt(0);
      finishedSequences.removeElement(result);
    }
    return result;
  }

  /**
   * Acts only on a real change: going offline touches every pending task's deadline, and going
   * online arms a 60 s deadline that pollFinishedSequence later checks.
   */
  public final void setOnline(boolean online) {
    if (online != this.online) {
      if (!online) {
        for (int i = 0; i < pendingSequences.size(); i++) {
          ProtocolTask sequence = (ProtocolTask) pendingSequences
              .elementAt(i);
          sequence.touchDeadline();
        }
      } else {
        pollDeadline = System.currentTimeMillis() + 60000L;
      }
      this.online = online;
    }
  }

  /**
   * Takes seconds and may only lengthen a positive period, then enforces a 30 s floor. For
   * example, with a current 30000, an argument of 60 gives 60000, and an argument of 10 leaves
   * 30000; with a current -1 the period is not raised, but the floor sets it to 30000.
   */
  public static final void setPollInterval(int pollInterval) {
    int interval = pollInterval * 1000;
    if ((interval > pollIntervalMs) && (pollIntervalMs > 0L)) {
      pollIntervalMs = interval;
    }
    if (pollIntervalMs < 30000L) {
      pollIntervalMs = 30000L;
    }
  }

  public final void setSleepMs(int millis) {
    sleepMs = millis;
  }

  /**
   * Worker loop that runs at least one pass and repeats until AppContext.ready turns true, then
   * restarts the sender. An OutOfMemoryError ends the thread, while any other exception is logged
   * and the next pass carries on.
   */
  public final void run() {
    do {
      try {
        handlePendingSequences();
        // Timed polls are queued only outside debug mode, outside a call, and while offline.
        if (!ChatController.debugMode && !MiscUtil.isInCall() && !online) {
          // The catalog reports its item count through getType as a byte.
          byte accountCount = accounts.getType();
          long currentTime = System.currentTimeMillis();
          Account account;
          // The session start acts as the last-activity time for the idle check below.
          long lastEventTime = MiscUtil.getSessionStart();
          boolean polled = false;
          for (int accountIndex = 0; accountIndex < accountCount; accountIndex++) {
            account = accounts.getItem(accountIndex);
            // Accounts with order 0 are skipped; the order is passed as the task mode, so the poll
            // task created below is never null.
            if (account.getOrder() != 0) {
              // Only accounts with flags of 9 or more are polled; others just get their ping time
              // reset, so they are not due the moment they become eligible.
              if (account.getFlags() >= 9) {
                // Due once the period has passed since the last ping; for example, a last ping at
                // 100000 with a 30000 period is due after 130000.
                boolean shouldPoll = pollIntervalMs != -1L &&
                    currentTime > (account.getLastPing() +
                    pollIntervalMs);
                boolean pollDue = !skipPoll && shouldPoll;
                polled = polled || pollDue;
                if (!account.pollRequested &&
                    pollDue) {
                  new StringBuffer().append(
                      "Explicit client initiated poll cirPollTimeMs")
                      .append(pollIntervalMs).toString();
                }
                // An explicit request or a due timer queues one type-33 poll, stamps the ping
                // time, and sends it at once through handlePendingSequences.
                if (account.pollRequested ||
                    pollDue) {
                  account.pollRequested = false;
                  ProtocolTask sequence =
                      createSequenceOfType(33,
                      account.getOrder(), account);
                  sequence.setAccount(account);
                  pendingSequences.addElement(sequence);
                  account.setLastPingTime(
                      System.currentTimeMillis());
                  handlePendingSequences();
                }
              } else {
                account.setLastPingTime(System.currentTimeMillis());
              }
            }
          }
          // After any poll the period falls back to 30 s, unless the user has been idle over 30 s,
          // when it backs off. Worked example: with index 0 the period becomes 60000 ms and the
          // index moves to 1; every later idle pass gives 300000 ms.
          if (polled) {
            currentTime = System.currentTimeMillis();
            pollIntervalMs = 30000L;
            if (currentTime - lastEventTime > 30000L) {
              pollIntervalMs = inactivePollMinutes[pollBackoffIndex] *
                  60000;
              new StringBuffer().append(
                  "next poll time at user inactive---:")
                  .append(pollIntervalMs).toString();
              if (pollBackoffIndex < (inactivePollMinutes.length - 1)) {
                pollBackoffIndex++;
              }
              userInactive = true;
            }
          }
          // Activity within the last second ends the idle state and resets both the period and the
          // backoff index.
          if (userInactive && (currentTime - lastEventTime < 1000L)) {
            userInactive = false;
            pollIntervalMs = 30000L;
            pollBackoffIndex = 0;
          }
          peekNextSequence();
        }
        try {
          Thread.sleep(sleepMs);
        } catch (InterruptedException ignored) {
        }
      } catch (OutOfMemoryError error) {
        new StringBuffer().append(
            "ProtocolStack::run() OutOfMemory - ")
            .append(error.toString()).toString();
        return;
      } catch (Exception e) {
        new StringBuffer().append("ProtocolStack::Exception() - ")
            .append(e.toString()).toString();
      }
    } while (!AppContext.ready);
    if (httpClient != null) {
      startSender();
    }
  }

  /**
   * Walks backward so removals don't shift unvisited elements. Every pending task of the account,
   * matched by equals, gets the status and leaves the queue; it reaches the finished list unless
   * the account is blocked, and type 287 tasks are delivered even then.
   */
  private final void handleErrors(Account account, int status) {
    synchronized (pendingSequences) {
      for (int i = pendingSequences.size() - 1; i >= 0; i--) {
        ProtocolTask pending = (ProtocolTask) pendingSequences
            .elementAt(i);
        if (pending.getAccount().equals(account)) {
          pending.setStatus(status);
          new StringBuffer().append(
              "ProtocolStack.handleErrors()---removing error---:")
              .append(pending.getType()).toString();
          pendingSequences.removeElementAt(i);
          if (!blockedAccounts.contains(account) ||
              (pending.getType() == 287)) {
            finishedSequences.addElement(pending);
          }
        }
      }
    }
  }

  /**
   * Removes the account from the blocked list; tasks already failed by blockAccount stay failed.
   */
  public final void unblockAccount(Account account) {
    blockedAccounts.removeElement(account);
  }

  /**
   * Runs one task through one exchange, repeated while retry is set. Phase 4 replays a stored
   * response instead of opening a connection; otherwise openConnection sends the request, and the
   * reply is read, parsed and reported to statusTracker. ConnectionNotFoundException fails the
   * task at once, while other exceptions retry up to two times.
   */
  private final void handlePendingWbXmlSequence(ProtocolTask sequence) {
    OutputStream output = null;
    boolean retry;
    do {
      retry = false;
      try {
        ByteArrayInputStream input;
        Account account;
        // A replay of phase 4 reuses the stored bytes and opens no connection.
        if (sequence.phase != 4) {
          ContactHeader.getInstance().stopAnimation();
          new StringBuffer().append(
              "handlePendingWbXMLSequence:opening connection for:")
              .append(sequence.getType()).append(" ---- Portal---")
              .append(sequence.getAccount().getLocalizedName()).
              toString();
          output = openConnection(sequence);
        }
        if ((output == null) && (sequence.phase != 4)) {
          // Outside hint mode, a type-272 task replaces every earlier sent task with the same
          // protocol, and deletes their record stores, before it is remembered itself; sqIndex
          // steps back after each removal.
          if (!AppContext.showHints) {
            if (sentSequences == null) {
              sentSequences = new Vector();
            }
            switch (sequence.getType()) {
              case 272:
                for (int sqIndex = 0; sqIndex < sentSequences.size();
                    sqIndex++) {
                  ProtocolTask sentSequence =
                      (ProtocolTask) sentSequences.elementAt(sqIndex);
                  if (!MiscUtil.matchesText(sentSequence.getAccount().
                      getProtocol(), sequence.getAccount().
                      getProtocol())) {
                    continue;
                  }
                  sentSequences.removeElement(sentSequence);
                  deleteSequenceStore(sentSequence);
                  sqIndex--;
                }
                sentSequences.addElement(sequence);
                break;
              default:
            }
          }
          // A rejected element is handed to the finished list and dropped from pending, unless it
          // already failed or ended (checkFinishedSequence hands those on, e.g. a NewMessage). A
          // stream that could not be opened leaves it pending with status -3.
          if ((connectionFailed) && (!sequence.isFailed()) && (!sequence.isExpired())) {
            finishedSequences.addElement(sequence);
            new StringBuffer().append(
                "ProtocolStack.handlependingWBXMLsequence---2-removing error---:")
                .append(sequence.getType()).toString();
            pendingSequences.removeElement(sequence);
          } else {
            // The -3 status is set only when the stream failed, because a rejected element was
            // already handled above.
            if (!connectionFailed) {
              sequence.setStatus(-3);
            }
          }
        } else {
          byte[] response;
          int resultCode;
          int contentLenght;
          // Replay path: the stored bytes are treated as a 200 reply with their own length. If the
          // store can't be read, loadResponse returns null and the length access throws into the
          // retry handler below.
          if (sequence.phase == 4) {
            // Outside hint mode a replayed type 1046 with message type 1 is dropped here without
            // parsing.
            if ((sequence.getType() == 1046) &&
                (sequence.getMessageType() == 1)) {
              if (!AppContext.showHints) {
                activeSequence = null;
                pollDeadline = 0L;
                return;
              }
            }
            activeSequence = sequence;
            response = loadResponse(sequence);
            resultCode = 200;
            contentLenght = response.length;
          } else {
            response = httpClient.readResponse();
            resultCode = httpClient.getResponseCode();
            contentLenght = httpClient.getContentLength();
            // A successful type 1046 with message type 1 is saved to a record store as phase 4 and
            // kept in sentSequences; storage errors are ignored. Outside hint mode it then ends
            // without parsing.
            if ((sequence.getType() == 1046) &&
                (sequence.getMessageType() == 1) &&
                (resultCode == 200)) {
              try {
                // keep the response in a record store until it is processed
                sequence.phase = 4;
                storeResponse(sequence, response);
                if (sentSequences == null) {
                  sentSequences = new Vector();
                }
                sentSequences.addElement(sequence);
              } catch (Exception rex) {
              }
              if (!AppContext.showHints) {
                activeSequence = null;
                pollDeadline = 0L;
                startSender();
                return;
              }
            }
          }
          new StringBuffer().append(
              "handlePendingWbXMLSequence:responseLenght: ")
              .append(contentLenght).append(":---responseCode:")
              .append(resultCode)
              .toString();
          // Outside hint mode, a successful reply to either silent kind (1046 with message type 1,
          // or an unlocked 1042) ends here unparsed, with the connection state released.
          if ((!AppContext.showHints) &&
              ((((sequence.getType() == 1046) &&
              (sequence.getMessageType() == 1)) ||
              ((sequence.getType() == 1042) &&
              (!sequence.isLocked()))) &&
              (resultCode == 200))) {
            activeSequence = null;
            pollDeadline = 0L;
            startSender();
            return;
          }
          input = new ByteArrayInputStream(response);
          account = sequence.getAccount();
          if (sequence.phase != 4) {
            // The Set-Cookie header is kept in the account's first-name field, and openConnection
            // sends it back as the Cookie header.
            account.setFirstName(httpClient.getHeader("Set-Cookie"));
          }
          sequence.applyStatus(resultCode, contentLenght);
          // A non-200 body is drained before failing. For example, a length of 250 reads 250
          // bytes; a length of 5000 reads 1000, then single bytes until EOF. The thrown exception
          // then drives the retry path, except in multi-SIM non-hint mode, which returns quietly.
          if (resultCode != 200) {
            if (contentLenght > 0) {
              int requestLength = contentLenght;
              if (contentLenght > 300) {
                requestLength = 1000;
              }
              byte[] buffer = new byte[requestLength];
              int totalRead = input.
                  read(buffer, 0, requestLength);
              if (totalRead < contentLenght) {
                for (int i = 0;
                    i < (contentLenght - totalRead); i++) {
                  if (input.read() < 0) {
                    break;
                  }
                }
              }
            }
            if (!AppContext.showHints && Messenger.isMultiSim) {
              return;
            }
            throw new Exception(new StringBuffer().
                append("HTTP Error: ").append(resultCode).toString());
          }
          // Only a positive length is parsed, under the static lock, and the two silent kinds are
          // skipped outside hint mode.
          if (contentLenght > 0) {
            synchronized (responseLock) {
              if ((!AppContext.showHints) &&
                  (((sequence.getType() == 1046) &&
                  (sequence.getMessageType() == 1)) ||
                  ((sequence.getType() == 1042) &&
                  (!sequence.isLocked())))) {
              } else {
                responseReader.parse(input);
              }
            }
            if (!AppContext.showHints) {
              if (sentSequences == null) {
                sentSequences = new Vector();
              }
              switch (sequence.getType()) {
                case 285:
                  // For type 285, statuses 409 and 531 report -1 and a not-sent state for the
                  // protocol.
                  switch (sequence.getStatus()) {
                    case 409:
                    case 531:
                      statusTracker.sendMessage(
                          account.getProtocol(), -1);
                      statusTracker.
                          notifySent(account.getProtocol(),
                          false);
                      break;
                    default:
                  }
                  break;
                case 1032:
                case 1037:
                  sentSequences.addElement(sequence);
                  break;
                case 1046:
                  if (sequence.getMessageType() != 1) {
                    sentSequences.addElement(sequence);
                  }
                  break;
                case 1049:
                  sentSequences.addElement(sequence);
                  break;
                case 1557:
                  if (sequence.getMessageType() == 1) {

                  }
                  break;
                default:
              }
            }
            // After a parsed reply, statusTracker gets the account's flags for types 33, 1042 and
            // 1052, a reset for 287, and a sent flag for 1557.
            switch (sequence.getType()) {
              case 33:
              case 1042:
              case 1052:
                statusTracker.sendMessage(account.getProtocol(),
                    account.getFlags());
                break;
              case 287:
                statusTracker.sendMessage(account.getProtocol(), -1);
                statusTracker.notifySent(account.getProtocol(), false);
                break;
              case 1557:
                statusTracker.notifySent(account.getProtocol(), true);
                break;
              default:
            }
          } else if (sequence.getType() == 33) {
            synchronized (pendingSequences) {
              sequence.fail();
              for (int i = pendingSequences.size() - 1; i >= 0; i--) {
                ProtocolTask pending = (ProtocolTask) pendingSequences.
                    elementAt(i);
                if ((pending.getType() == 33) &&
                    (pending.getAccount() == account)) {
                  new StringBuffer().append(
                      "ProtocolStack.handlependingWBXMLsequence---1-removing error---:")
                      .append(pending.getType()).toString();
                  pendingSequences.removeElement(pending);
                }
              }
            }
          }
          // Any sent task other than a poll refreshes the ping time, which delays the next timed
          // poll; skipPoll turns this off.
          if ((sequence.getType() != 33) &&
              (!skipPoll)) {
            account.setLastPingTime(System.currentTimeMillis());
          }
          ContactHeader.getInstance().resumeAnimation();
          pollDeadline = 0L;
        }
        // Reached on every path that doesn't return or throw, so the deadline and active task are
        // released for the next task.
        pollDeadline = 0L;
        activeSequence = null;
      } catch (ConnectionNotFoundException e) {
        e.printStackTrace();
        new StringBuffer().append(
            "ProtocolStack::handlePendingWBXMLSequence() ConnectionNotFound (")
            .append(sequence.getAccount().getProtocol()).append("::").
            append(sequence.getType())
            .append(") - ").append(e.toString()).
            toString();
        activeSequence = null;
        pollDeadline = 0L;
        ContactHeader.getInstance().resumeAnimation();
        sequence.setStatus(-10);
        sequence.fail();
        activeSequence = null;
        pollDeadline = 0L;
        startSender();
        new StringBuffer().append(
            "ProtocolStack.handlePendingWbXMLSequence()---error--3:")
            .append(e).toString();
        return;
      } catch (Exception e) {
        e.printStackTrace();
        new StringBuffer().append(
            "ProtocolStack::handlePendingWBXMLSequence() ConnectionNotFound (")
            .append(sequence.getAccount().getProtocol()).append("::")
            .append(sequence.getType())
            .append("::URL[").append(sequence.getAccount().getUserId())
            .append("]) - ")
            .append(e.toString()).toString();
        new StringBuffer().append("ProtocolStack.handlePendingWbXMLSequence()---error--1:")
            .append(e).toString();
        // A platform network-state property; when it reads "incall", no retry or fail logic runs
        // and the task is left as it is.
        String contentType =
            System.
            getProperty("com.nokia.mid.impl.isa.network_state");
        if ((contentType == null) ||
            (!contentType.equals("incall"))) {
          // A blocked account stops at once; otherwise the counter on activeSequence allows
          // retries while it was 0 or 1. For example, the first failure retries with 1, the second
          // with 2, and the third fails with status -2.
          if (blockedAccounts.contains(activeSequence.getAccount()) == true) {
            sequence.fail();
            activeSequence = null;
          } else if ((activeSequence.resultCode++) < 2) {
            retry = true;
            if (AppContext.mirrored) {
              new StringBuffer().append("(").append(sequence.resultCode).
                  append(") ").append("").append(669);
            } else {
              new StringBuffer().append("669").append("(").
                  append(sequence.resultCode).
                  append(")");
            }

            // Status -12 is set by blockAccount, so a task blocked during the exchange is failed
            // instead of retried.
            if (sequence.getStatus() == -12) {
              retry = false;
              sequence.fail();
              activeSequence = null;
            } else {
              ContactHeader.getInstance().
                  appendStatus("669", new StringBuffer().append("(").
                  append(sequence.resultCode).
                  append(") ").toString(),
                  sequence.getAccount());
              new StringBuffer().append("Retrying for tansaction---:").
                  append(sequence.getType()).append(":Retry---:").
                  append(activeSequence.resultCode).toString();
              pollDeadline = 0L;
              // Resets the task so the next loop pass reopens the connection and rebuilds the
              // request.
              sequence.resetState();
            }
          } else {
            retry = false;
            sequence.setStatus(-2);
            sequence.fail();
            activeSequence = null;
            pollDeadline = 0L;
          }
        }
        ContactHeader.getInstance().resumeAnimation();
        startSender();
      }
    } while (retry);

  }

  /**
   * One pass over the queue. Mode-2 tasks go to the WBXML path; mode-3 tasks go to a request
   * helper picked by type and message type. The size is read on each iteration, so tasks appended
   * during the pass run in the same pass. In multi-SIM mode, unless hints are shown and the
   * dual-SIM state is dirty, nothing is processed. checkAllSequences then sweeps for finished
   * tasks.
   */
  private final void handlePendingSequences() {
    ProtocolTask pending = null;
    try {
      for (int index = 0; index < pendingSequences.size(); index++) {
        pending = (ProtocolTask) pendingSequences.elementAt(index);
        if ((!Messenger.isMultiSim ||
            (AppContext.showHints &&
            (DualSimAccountManager.isDirty() == true)))) {

          // Outside hint mode, phase-4 tasks and unlocked 1042 tasks are removed unsent. A 1046
          // task with message type 1 is left pending, and everything else is sent.
          if (pending.getMode() == 2) {
            if (((pending.phase != 4) &&
                ((pending.getType() != 1042) ||
                (pending.isLocked()))) ||
                (AppContext.showHints)) {
              if ((pending.getType() != 1046) ||
                  (pending.getMessageType() != 1) ||
                  (AppContext.showHints)) {
                handlePendingWbXmlSequence(pending);
                startSender();
                // checkFinishedSequence removes the task when it ends, so the index steps back to
                // the element now in its place.
                if (checkFinishedSequence(pending)) {
                  index--;
                }
              }
            } else {
              pendingSequences.removeElementAt(index);
              index--;
            }
          } else if ((pending.getMode() != 0) && (pending.getMode() == 3)) {
            try {
              pending.setPhase((byte) 1);
              switch (pending.getType()) {
                case 285:
                  // Login chain of four steps: 9 fetches a token, 10 logs in with a cookie, 11
                  // fetches a session, and 12 sends the status. Each success replaces the task
                  // with a new 285 task for the next step; step 10 also carries the auth token.
                  switch (pending.messageType) {
                    case 9:
                      PasswordTokenFetcher tokenFetcher =
                          new PasswordTokenFetcher(pending);
                      tokenFetcher.fetch(httpClient);
                      if (pending.getStatus() == 200) {
                        pendingSequences.removeElement(pending);
                        ProtocolTask auth =
                            createSequenceOfType(285,
                            pending.getAccount().
                            getOrder(),
                            pending.
                            getAccount());
                        auth.setAccount(pending.
                            getAccount());
                        auth.setMessageType((byte) 10);
                        auth.setAuthToken(pending.
                            getAuthToken());
                        addSequence(auth);
                      } else if (requeueSequence(pending)) {
                        index--;
                      }
                      break;
                    case 10:
                      CookieLoginRequest cookieLogin =
                          new CookieLoginRequest(pending);
                      cookieLogin.execute(httpClient);
                      if (pending.getStatus() == 200) {
                        pendingSequences.removeElement(pending);
                        ProtocolTask auth =
                            createSequenceOfType(285,
                            pending.getAccount().
                            getOrder(),
                            pending.
                            getAccount());
                        auth.setAccount(pending.
                            getAccount());
                        auth.setMessageType((byte) 11);
                        addSequence(auth);
                      } else if (requeueSequence(pending)) {
                        index--;
                      }
                      break;
                    case 11:
                      SessionLogin sessionFetcher =
                          new SessionLogin(pending);
                      sessionFetcher.fetchSession(httpClient);
                      if (pending.getStatus() == 200) {
                        pendingSequences.removeElement(pending);
                        ProtocolTask auth =
                            createSequenceOfType(285,
                            pending.getAccount().
                            getOrder(),
                            pending.
                            getAccount());
                        auth.setAccount(pending.
                            getAccount());
                        auth.setMessageType((byte) 12);
                        addSequence(auth);
                      } else if (requeueSequence(pending)) {
                        index--;
                      }
                      break;
                    case 12:
                      StatusUpdateRequest statusUpdate =
                          new StatusUpdateRequest(pending);
                      // The status update sends -1 for an invisible account and 0 otherwise, along
                      // with the account's last message.
                      if (pending.getAccount().invisible == true) {
                        statusUpdate.setResultCode(new Integer(-1));
                      } else {
                        statusUpdate.setResultCode(new Integer(0));
                      }
                      statusUpdate.setLastMessage(pending.getAccount().getLastMessage());
                      statusUpdate.execute(httpClient);
                      if (requeueSequence(pending)) {
                        index--;
                      }
                      break;
                    default:
                  }
                  break;
                case 287:
                  SessionDeleteHandler sessionDel =
                      new SessionDeleteHandler(pending);

                  sessionDel.logout(httpClient);
                  // Logout resets the account's sequence to 0 whether or not the call succeeded.
                  pending.getAccount().setSequence(0);
                  if (requeueSequence(pending)) {
                    index--;
                  }
                  break;
                case 1040:
                  ContactListLoader contactFetcher =
                      new ContactListLoader(pending);
                  contactFetcher.fetchGroups(httpClient);
                  if (requeueSequence(pending)) {
                    index--;
                  }
                  break;
                case 1042:
                  PresenceFetcher presenceFetcher =
                      new PresenceFetcher(pending);
                  presenceFetcher.fetch(httpClient);
                  // With avatars enabled and shown, an own-avatar task uses the account's status
                  // key as image id, and a contact avatar uses the contact name.
                  if ((pending.getAccount().avatarsEnabled) &&
                      (pending.getAccount().showAvatars)) {
                    DisplayImageHandler displayImage = new DisplayImageHandler(pending);
                    if (pending.isOwnAvatar()) {
                      displayImage.setImageId(pending.getAccount().getStatusKey());
                    } else {
                      if (pending.isAvatar()) {
                        displayImage.setImageId(pending.getContactName());
                      }
                    }

                    displayImage.execute(httpClient);

                  }

                  if (requeueSequence(pending)) {
                    index--;
                  }
                  break;
                case 1046:
                  switch (pending.messageType) {
                    case 2:
                      YahooContactUpdateRequest contactUpdate =
                          new YahooContactUpdateRequest(pending);
                      contactUpdate.execute(httpClient);
                      if (requeueSequence(pending)) {
                        index--;
                      }
                      break;
                    case 3:
                      YahooContactDeleteRequest contactDel =
                          new YahooContactDeleteRequest(pending);

                      contactDel.perform(httpClient);
                      if (requeueSequence(pending)) {
                        index--;
                      }
                      break;
                    default:
                  }
                  break;
                case 1050:
                  BuddyRequestCommand buddyRequest =
                      new BuddyRequestCommand(pending);
                  buddyRequest.execute(httpClient);
                  if (requeueSequence(pending) == true) {
                    index--;
                  }
                  break;
                case 1052:
                  // A finished type 1052 with a changed avatar uploads its body as the account
                  // image and, when a path is set, records the path and url under the status key;
                  // otherwise a ReplyRequest is sent.
                  if ((pending.isFinished()) && (pending.avatarChanged())) {
                    if ((pending.getAccount().avatarsEnabled) &&
                        (pending.getAccount().showAvatars)) {
                      DisplayImageHandler displayImage =
                          new DisplayImageHandler(pending);

                      displayImage.setImageId(pending.getAccount().
                          getStatusKey());
                      displayImage.setImageData(pending.body);
                      displayImage.execute(httpClient);
                      if (!MiscUtil.isEmptyText(pending.path)) {
                        accounts.putTriple(pending.getAccount().getStatusKey(),
                            pending.path, pending.url);
                      }
                    }
                  } else {
                    ReplyRequest contactFetch =
                        new ReplyRequest(pending);
                    contactFetch.execute(httpClient);
                  }
                  if (requeueSequence(pending)) {
                    index--;
                  }
                  break;
                case 1542:
                  IgnoreListRequest ignoreRequest =
                      new IgnoreListRequest(pending);
                  ignoreRequest.execute(httpClient);
                  if (requeueSequence(pending)) {
                    index--;
                  }
                  break;
                case 1547:
                  IgnoreListFetcher ignoreFetcher =
                      new IgnoreListFetcher(pending);
                  ignoreFetcher.fetchIgnoreList(httpClient);
                  if (requeueSequence(pending)) {
                    index--;
                  }
                  break;
                case 1559:
                  SendMessageRequest sendMsg =
                      new SendMessageRequest(pending);
                  sendMsg.sendMessage(httpClient);
                  if (requeueSequence(pending)) {
                    index--;
                  }
                  break;
                case 3007:
                  NotificationFetcher notificationFetcher =
                      new NotificationFetcher(pending);
                  // The account's unread count is given to the fetcher as its sequence value.
                  notificationFetcher.setSequence(pending.getAccount().
                      getUnreadCount());
                  notificationFetcher.poll(httpClient);
                  if (requeueSequence(pending)) {
                    index--;
                  }
                  break;
                default:
              }
              // Passes the values the helper left in the task to applyStatus, the same call the
              // WBXML path makes with the HTTP code and length.
              pending.applyStatus(pending.getSequence(), pending.getPort());
            } catch (Exception logoutException) {
              pendingSequences.removeElement(pending);
            } finally {
              httpClient.close();
            }
          }
        } else {
          break;
        }
      }
      checkAllSequences();
      if (!ContactHeader.getInstance().isAnimating()) {
        ContactHeader.getInstance().resumeAnimation();
      }
    } catch (Throwable error) {
      error.printStackTrace();
      new StringBuffer().append("ProtocolStack::handlePendingSequence() ")
          .append(pending.getAccount().getProtocol()).append(" - ")
          .append(error.toString()).toString();
    }
  }

  /**
   * Marks the task phase 3, consumes one attempt, and returns true only when checkFinishedSequence
   * took it out, which tells callers to step their index back.
   */
  private boolean requeueSequence(ProtocolTask sequence) {
    sequence.setPhase((byte) 3);
    sequence.consumeAttempt(false);
    if (checkFinishedSequence(sequence)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Prepares a WBXML POST for the task, which must be an ElementNode. An invalid element sets
   * connectionFailed and returns null; a stream that won't open restarts the sender and returns
   * null with connectionFailed false. On success it arms the 60 s deadline, marks the task active,
   * writes the element to the stream, and returns that stream.
   */
  private final OutputStream openConnection(ProtocolTask sequence) throws IOException {
    connectionFailed = false;
    ElementNode element = (ElementNode) sequence;
    Account account = element.getAccount();
    element.setDomain(account.getDomain());
    if (element.isValid() == false) {
      connectionFailed = true;
      return null;
    } else {
      httpClient.setUrl(account.getUserId());
      httpClient.clearProxy(null);
      httpClient.setMethod("POST");
      pollDeadline = System.currentTimeMillis() + 60000L;
      activeSequence = element;
      String contentType = "application/vnd.wv.csp.wbxml";
      httpClient.setContentType(contentType);
      httpClient.open();
      if (element.getAccount().getFirstName() != null) {
        httpClient.setHeader("Cookie", element.getAccount().getFirstName());
      }
      String userAgent = System.getProperty("microedition.platform");
      httpClient.setHeader("User-Agent", userAgent);
      String acceptLanguage = AppContext.locale;
      if (AppContext.locale != null) {
        // '\055' is the hyphen, so only the language part is sent; for example, "en-US" gives
        // "en", a locale without a hyphen is sent as it is, and a null locale is passed as null.
        if (AppContext.locale.indexOf('\055') != -1) {
          acceptLanguage = AppContext.locale.substring(0,
              AppContext.locale.indexOf('-'));
        }
      }
      httpClient.setHeader("accept-language", acceptLanguage);
      String accept = "application/vnd.wv.csp.wbxml" +
          ",application/vnd.wv.csp.cir" +
          ",application/vnd.wv.csp.sms";
      httpClient.setHeader("Accept", accept);
      if (ChatController.phoneNumber != null) {
        httpClient.setHeader("x-up-calling-line-id", ChatController.
            phoneNumber);
      }
      OutputStream outputStream = httpClient.openOutputStream();
      if (outputStream == null) {

        startSender();
        ContactHeader.getInstance().resumeAnimation();
        return null;
      }
      // Serialization output is static on ProtocolTask, so the element's complete() and
      // flushPending write to this stream.
      ProtocolTask.setOutput(outputStream);
      boolean post = false;
      switch (element.getType()) {
        case 268:
          if (account.isProtocol("aim")) {
          }
          break;
        // Type 285 gets xmlns plus login attributes chosen by the account protocol and its
        // invisible and login-token settings, and sets post; type 2565 adds nothing here.
        case 285:
        case 2565:
          if (element.getType() != 2565) {
            element.addAttribute("xmlns");
            if (element.getType() == 285) {
              if (account.isProtocol("aim")) {
                if (account.invisible == true) {
                  element.addAttribute("Invisible");
                }
              } else if (account.isProtocol("yah")) {
                if (account.invisible == true) {
                  element.addAttribute("Invisible-Login");
                }
                if (account.useLoginToken == true) {
                  // With no token stored in the current presence slot the login asks for
                  // Auto-Login; otherwise it uses the stored Login-Token.
                  if (MiscUtil.isEmptyText(account.groupTree.slotAt(account.groupTree.getPresence()).getToken())) {
                    element.addAttribute("Auto-Login");
                  } else {
                    element.addAttribute("Login-Token");
                  }
                }
              } else if (account.isProtocol("msn")) {
              } else if (account.isProtocol("ovi")) {
                if (account.invisible == true) {
                  element.addAttribute("Login-Presence");
                }
              }
            }
            element.setExtraData(account.clientType);
            post = true;
          }
          break;
        case 1042:
          if ((account.isProtocol("ovi")) || (account.isProtocol("gta")) ||
              (ChatController.isValid(account))) {
            element.addAttribute("xmlns");
            element.addAttribute("http://www.vendor.example/PAExt1.0");
            element.addAttribute("StatusContentReferred");
          }
          break;
        case 1559:
          if (account.isProtocol("msn")) {
            String path = null;
            if (!MiscUtil.isEmptyText(path)) {
              element.addAttribute("xmlns");
              element.addAttribute("File-Attributes");
              element.addAttribute("FileName");
            }
            element.addAttribute("InviteId");
          }
          break;
        default:
      }
      int sequenceType = element.getType();
      // Every type except 285 and 2565 gets the account key and client type as a parameter and is
      // posted, so type 2565 is never flushed.
      switch (sequenceType) {
        case 285:
        case 2565:
          break;
        default:
          element.addParam(element.getAccountKey(),
              account.clientType);
          post = true;
      }
      if (element != null) {
        element.complete();
      }
      if (post) {
        ElementNode.flushPending();
      }
      return outputStream;
    }
  }

  /**
   * A task is done when it failed, expired, or reached phase 4. Type 272 and statuses 600, 601 and
   * 604 apply handleErrors to the whole account. Type 287 does the same unless its status is -12.
   * Other tasks are delivered only if isFirst holds, the account is not blocked, and the task is
   * not a silent kind outside hint mode; they are then removed. Returns true for every done task.
   */
  private final boolean checkFinishedSequence(ProtocolTask sequence) {
    if ((sequence.isFailed()) ||
        (sequence.isExpired()) ||
        (sequence.phase == 4)) {
      boolean expired = sequence.isExpired();
      if ((sequence.getType() == 272) ||
          (sequence.getStatus() == 600) ||
          (sequence.getStatus() == 604) ||
          (sequence.getStatus() == 601)) {
        handleErrors(sequence.getAccount(), sequence.getStatus());
      } else {
        if ((sequence.getType() == 287) &&
            ((sequence.getStatus() != -12))) {
          handleErrors(sequence.getAccount(), sequence.getStatus());
          return true;
        }
        if ((sequence.isFirst()) &&
            (!blockedAccounts.contains(sequence.getAccount())) &&
            ((AppContext.showHints) ||
            (((sequence.getType() != 1046) ||
            (sequence.getMessageType() != 1)) &&
            ((sequence.getType() != 1042) ||
            (sequence.isLocked()))))) {
          finishedSequences.addElement(sequence);
        }
        new StringBuffer().append(
            "ProtocolStack.checkFinishedSequence()---removing element---:")
            .append(sequence.getType()).toString();
        pendingSequences.removeElement(sequence);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sweeps the whole queue, stepping back after each removal so no element is skipped.
   */
  private final void checkAllSequences() {
    for (int i = 0; i < pendingSequences.size(); i++) {
      if (checkFinishedSequence((ProtocolTask) pendingSequences.elementAt(i))) {
        i--;
      }
    }
  }

  /**
   * Shortcut that always builds a mode-2, WBXML task.
   */
  public final ProtocolTask createSequence(int sequenceType, Account account) {
    return createSequenceOfType(sequenceType,
        2, account);
  }

  /**
   * Mode 0 yields null, mode 3 yields a NullMessageHandler, and any other mode yields
   * ElementNode.create.
   */
  public static ProtocolTask createSequenceOfType(int sequenceType, int mode,
                                                  Account targetAccount) {
    ProtocolTask sequence = null;
    if (mode != 0) {
      if (mode == 3) {
        sequence = new NullMessageHandler(sequenceType,
            mode, targetAccount);
      } else {
        sequence = ElementNode.create(sequenceType, targetAccount);
      }
    }
    return sequence;
  }

  /**
   * Adds the account once, then marks every task for it failed with status -12: the active task
   * (matched by identity, with the sender restarted), and pending and finished tasks (matched by
   * equals). Status -12 stops retries and the type-287 handling in checkFinishedSequence.
   */
  public final void blockAccount(Account account) {
    if (!blockedAccounts.contains(account)) {
      blockedAccounts.addElement(account);
    }
    if ((activeSequence != null) &&
        (activeSequence.getAccount() == account)) {
      activeSequence.fail();
      activeSequence.setStatus(-12);
      startSender();
    }
    synchronized (pendingSequences) {

      for (int i = 0; i < pendingSequences.size(); i++) {
        ProtocolTask sequence = (ProtocolTask) pendingSequences.elementAt(i);
        if (account.equals(sequence.getAccount())) {
          sequence.fail();
          sequence.setStatus(-12);
        }
      }
    }
    synchronized (finishedSequences) {

      for (int i = 0; i < finishedSequences.size(); i++) {
        ProtocolTask sequence = (ProtocolTask) finishedSequences.elementAt(i);
        if (account.equals(sequence.getAccount())) {
          sequence.fail();
          sequence.setStatus(-12);
        }
      }
    }
  }

  /**
   * Each call starts a new ClearThread on this stack; nothing here limits how many run at once.
   */
  private void startSender() {
    ClearThread thread = new ClearThread(this);
    thread.start();
  }

  /**
   * Compares accounts by identity and ignores failed tasks, so a blocked account reports false.
   */
  public final boolean hasPendingFor(Account account) {
    for (int i = 0; i < pendingSequences.size(); i++) {
      ProtocolTask sequence =
          (ProtocolTask) pendingSequences.elementAt(i);
      if ((sequence.getAccount() == account) &&
          (!sequence.isFailed())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Queues one mode-2 poll for each account whose isBadVersion holds. When exit is requested, only
   * the first such account is also passed back to the catalog through addItem.
   */
  public final void queueInitialPolls() {
    boolean closing = false;
    for (int i = 0; i < accounts.getType(); i++) {
      Account account =
          accounts.getItem(i);
      if ((account != null) &&
          (account.isBadVersion())) {
        ProtocolTask sequence = createSequenceOfType(33,
            2, account);
        sequence.setAccount(account);
        pendingSequences.addElement(sequence);
        if ((ChatController.getInstance().exitRequested) && (!closing)) {
          closing = true;
          accounts.addItem(account);
        }
      }
    }
  }

  /**
   * Restores the 30 s period and the backoff start, and clears pollEnabled.
   */
  public final void resetPollInterval() {
    pollIntervalMs = 30000L;
    pollEnabled = false;
    pollBackoffIndex = 0;
  }

  /**
   * The first call creates, fills and starts the poller; later calls add the account only if it is
   * absent, so the queue holds no duplicates.
   */
  public final void startSessionFor(Account account) {
    if (sessionPoller == null) {
      sessionPoller = new MessageProcessor(this);
      sessionPoller.queue.addElement(account);
      sessionPoller.start();
    }
    if (!sessionPoller.queue.contains(account)) {
      sessionPoller.queue.addElement(account);
    }
  }

  /**
   * In hint mode any account with flags above 1 keeps the poller running; otherwise it is shut
   * down, dropped, and skipPoll is cleared.
   */
  public final void stopSessionPoll() {
    boolean keepAlive = false;
    if ((AppContext.showHints)) {
      byte aCount = accounts.getType();
      for (int i = 0; i < aCount; i++) {
        if (accounts.getItem(i).getFlags() > 1) {
          keepAlive = true;
          break;
        }
      }
    }
    if ((sessionPoller != null) && (!keepAlive)) {
      sessionPoller.shutdown();
      sessionPoller = null;
      skipPoll = false;
    }
  }

  /**
   * Returns the first task in mode 2 or 3, skipping all other modes, or null when none is queued.
   */
  private ProtocolTask peekNextSequence() {
    ProtocolTask pending = null;
    for (int i = 0; i < pendingSequences.size(); i++) {
      pending = (ProtocolTask) pendingSequences.elementAt(i);
      if (pending.getMode() == 2) {
        return pending;
      }
      if ((pending.getMode() == 0) ||
          (pending.getMode() != 3)) {
        continue;
      }
      return pending;
    }
    return null;
  }

  /**
   * Handles text notifications. Text starting with WVCI, case-insensitive and at least 9 chars
   * long, names an account from index 9 on; for example, "WVCI 123 alice x" gives user id "alice".
   * Text starting with WVLR links a user key to an account. Returns true for either form, and
   * false for null or anything else.
   */
  final boolean handleNotification(String notification) {
    boolean parsed = false;
    String remoteAuth = "WVCI";
    if (notification != null) {
      if (!notification.regionMatches(true, 0, remoteAuth, 0,
          remoteAuth.length()) ||
          (notification.length() < 9)) {
        if (notification.startsWith("WVLR")) {
          String userKey;
          String linkedId;
          // For example, "WVLR UI=bob CO=acc1" maps "bob" to the account found for "acc1"; the CO
          // value runs to the end of the text.
          int index = notification.indexOf("UI=");
          if (index != -1) {
            int end = notification.indexOf(" ", index);
            userKey = notification.substring(index + 3,
                end == -1 ? notification.length() : end);
            index = notification.indexOf("CO=");
            if (index != -1) {
              linkedId = notification.substring(index + 3);
              Account account = accounts.findItem(linkedId);
              if (account != null) {
                accounts.putItem(userKey, account);
              }
            }
          }
          parsed = true;
        }
      } else {
        parsed = true;
        notification.substring(5, 8);
        String signal = notification.substring(9);
        signal = signal.trim();
        int index = signal.indexOf(' ');
        String userId = signal;
        if (index != -1) {
          userId = signal.substring(0, index);
        }
        String handle = userId;
        Account account = accounts.findItem(userId);
        if (account != null) {
          handle = account.getLocalizedName();
        }
        if (account != null) {
          // Rather than queue a second poll, a poll already last in the queue for the same account
          // is advanced one phase and the method returns.
          if (account.isBadVersion()) {
            synchronized (pendingSequences) {
              ProtocolTask sequence = null;
              if ((pendingSequences.size() > 0) &&
                  ((sequence =
                      (ProtocolTask) pendingSequences.lastElement()).
                      getAccount() == account) &&
                  (sequence.getType() == 33)) {
                sequence.incrementPhase();
                return true;
              }
            }

            ProtocolTask sequence = createSequenceOfType(33,
                2, account);

            sequence.setAccount(account);
            pendingSequences.addElement(sequence);
            if (ChatController.getInstance().exitRequested) {
              accounts.addItem(account);
            }
          } else {
            // An account that fails isBadVersion gets a MessageBox text built from key "458", the
            // account's key from the catalog and its display name.
            MessageBox dialog = MessageBox.getInstance();
            String title = "";
            String key = "458";
            String[][] replacements = MiscUtil.pairStrings(
                new String[]{"%A", "%A",
                "%A", "%U"},
                new String[]{key, " ",
                accounts.getKeyAt(Keys.x, account),
                handle});
            dialog.showTextTyped(title, 2147483647L, 600, 0);
            dialog.setReplacements(replacements);
          }
        }
      }
    }
    return parsed;
  }

  /**
   * Passes the event straight to the session tracker.
   */
  public final void updateStatus(String protocol, String statusId, int flags,
                                 String label) {
    statusTracker.handleEvent(protocol, statusId, flags, label);
  }

  /**
   * Queues every stored phase-4 task again without removing it from sentSequences; addSequence
   * does no duplicate check.
   */
  public final void flushSentSequences() {

    ProtocolTask sequence = null;
    if (sentSequences == null) {
      return;
    }
    int size = sentSequences.size();
    for (int i = 0; i < size; i++) {
      sequence = (ProtocolTask) sentSequences.elementAt(i);

      if (sequence.phase == 4) {
        addSequence(sequence);
      }
    }

  }

  /**
   * Thin pass-throughs to the account catalog.
   */
  public final void renameAccount(String oldName, String newName) {
    accounts.putValue(oldName, newName);
  }

  public final void removeAccount(String accountName) {
    accounts.removeKey(accountName);
  }

  public final String lookupAccountValue(String key) {
    return accounts.getValue(key);
  }

  /**
   * Drops the silent kinds (1046 with message type 1, and unlocked 1042) from the finished list
   * and empties their vectors first; the index steps back after each removal.
   */
  public final void cleanupFinished() {
    if (finishedSequences != null) {
      for (int i = 0; i < finishedSequences.size(); i++) {
        ProtocolTask task = (ProtocolTask) finishedSequences.elementAt(i);
        if (((task.getType() == 1046) && (task.getMessageType() == 1)) ||
            ((task.getType() == 1042) && (!task.isLocked()))) {
          if (task.pending != null) {
            task.pending.removeAllElements();
          }
          if (task.entries != null) {
            task.entries.removeAllElements();
          }
          if (task.contacts != null) {
            task.contacts.removeAllElements();
          }
          if (task.blocked != null) {
            task.blocked.removeAllElements();
          }
          finishedSequences.removeElementAt(i);
          i--;
        }
      }
    }
  }

  public final void removeSentSequence(ProtocolTask sequence) {
    if (sentSequences != null) {
      sentSequences.removeElement(sequence);
    }
  }


  /**
   * The record store name kept in task.domain by storeResponse is deleted; a null name does
   * nothing, and errors are ignored.
   */
  public static void deleteSequenceStore(ProtocolTask task) {
    try {
      String domain = task.domain;
      if (domain != null) {
        RecordStore.deleteRecordStore(domain);
      }
    } catch (Exception rsex) {
    }
  }

  // Saves the response in a record store named after the account protocol and the current time
  private static void storeResponse(ProtocolTask task, byte[] responseData) {
    RecordStore recordStore = null;
    String storeName = new StringBuffer().append(
        "lists").append(task.getAccount().getProtocol()).
        append(System.currentTimeMillis()).toString();
    // The name is set on the task before opening, so loadResponse and deleteSequenceStore can find
    // the store.
    task.domain = storeName;
    try {
      recordStore = RecordStore.openRecordStore(storeName, true);
      recordStore.addRecord(responseData, 0, responseData.length);
    } catch (Exception rsex) {
      // Failures surface as RuntimeException; the caller catches it, but the task has already been
      // moved to phase 4.
      throw new RuntimeException(rsex.toString());
    } finally {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      } catch (Exception ecx) {
        // ignore
      }
    }
  }

  /**
   * Reads record 1, the first record ID a record store gives out, which is where storeResponse
   * wrote the bytes; any failure yields null.
   */
  private static byte[] loadResponse(ProtocolTask task) {
    RecordStore store = null;
    String storeName = task.domain;
    try {
      store = RecordStore.openRecordStore(storeName, false);
      return store.getRecord(1);
    } catch (Exception rsex) {
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception ecx) {
        // ignore
      }
    }
    return null;
  }

  /**
   * Static accessors that give other classes in the package the stack's HTTP client, account
   * catalog and pending queue.
   */
  static HttpManager getHttpClient(ProtocolStack ref) {
    return ref.httpClient;
  }

  static Catalog getAccounts(ProtocolStack ref) {
    return ref.accounts;
  }

  static Vector getPendingSequences(ProtocolStack ref) {
    return ref.pendingSequences;
  }
}
