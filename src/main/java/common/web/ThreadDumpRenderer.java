/*
 * Renders an HTML-style thread dump of the JVM from the platform thread MXBean. render snapshots
 * all threads except the caller, sorts each one into a display state by its stack, and keeps those
 * that pass the state and name filters. It groups them by state and sorts each group by stack
 * shape, then wraps everything in lazy view objects that a string template reads. Two static maps
 * carry state across calls: per-thread operation start times set through operationStart, and the
 * last thread snapshot, used to report blocked time between renders.
 */
package common.web;

import common.Common;
import common.express.Version;

import tiny.Func;
import tiny.Funcs;
import tiny.string.StringTemplateBuilder;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import tiny.CollUtils;
import tiny.Compare;
import tiny.Concurrent;
import tiny.Empty;
import tiny.Pair;
import tiny.Strings;

public class ThreadDumpRenderer {
  static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();

  /**
   * Revision label placed in source links; "trunk" is used when the version holds its default
   * value.
   */
  static final String CHANGESET = Version.CHANGESET.usingDefault() ? "trunk" : Version.CHANGESET.toString();

  // Stack frames below a call to one of these methods are collapsed in the dump
  static final List<Pair<String, String>> STACK_TRACE_HIDE_BELOW_METHODS =
      Empty.<Pair<String, String>>buildList()
          .add(Pair.cons("express.web.ExpressRequestProcessor", "process"))
          .add(Pair.cons("java.net.ServerSocket", "accept"))
          .get();

  /**
   * Last snapshot kept per thread id; getBlockedTimeMs compares against it and replaces it when
   * the thread's blocked count changes.
   */
  static final ConcurrentMap<Long, ThreadInfo> THREAD_INFO_MAP = Empty.concurrentMap();
  /**
   * Thread id mapped to the System.nanoTime value at which the current operation on that thread
   * began.
   */
  static final ConcurrentMap<Long, Long> THREAD_OPERATION_START = Empty.concurrentMap();

  /**
   * Blocked times only appear in the dump while this is enabled; otherwise getBlockedTimeMs
   * returns null.
   */
  public static void setThreadContentionMonitoring(boolean enable) {
    THREAD_MX_BEAN.setThreadContentionMonitoringEnabled(enable);
  }

  /**
   * Entries are keyed by the calling thread's id, so the returned handle must be closed on the
   * same thread that opened it. A second start before close throws, so operations cannot nest on
   * one thread.
   */
  public static Concurrent.AC operationStart() {
    if (THREAD_OPERATION_START.put(Thread.currentThread().getId(), System.nanoTime()) != null) {
      throw new IllegalStateException("Operation already in progress");
    }
    return new Concurrent.AC() {
      @Override
      public void close() {
        if (THREAD_OPERATION_START.remove(Thread.currentThread().getId()) == null) {
          throw new IllegalStateException("No operation in progress");
        }
      }
    };
  }

  /**
   * A null search keeps every thread name, and a null set keeps every state. The search is a regex
   * matched with find, so it can hit any part of the name.
   */
  public static String render(String search, final EnumSet<ThreadState> threadStates) {
    Map<ThreadState, List<ThreadInfo>> byStateMap = Empty.hashMap();
    final Pattern pattern = search != null ? Pattern.compile(search) : null;

    long currentThreadId = Thread.currentThread().getId();
    // Neither locked monitors nor synchronizers are requested, so the snapshots carry only stacks
    // and basic lock info.
    for (ThreadInfo threadInfo : THREAD_MX_BEAN.dumpAllThreads(false, false)) {
      // The rendering thread is left out, since its stack would only show this method.
      if (threadInfo.getThreadId() == currentThreadId) {
        continue;
      }
      final ThreadState threadState = getThreadState(threadInfo);
      // A null state means the stack was empty or the thread had terminated, and such threads are
      // dropped.
      if (threadState != null && (threadStates == null || threadStates.contains(threadState))
          && (pattern == null || pattern.matcher(threadInfo.getThreadName()).find())) {
        CollUtils.addToMapList(byStateMap, threadState, threadInfo);
      }
    }
    for (List<ThreadInfo> list : byStateMap.values()) {
      // Orders threads by their frames from the top down, comparing class then method, so threads
      // parked at the same code end up next to each other. For example, frames [Object.wait,
      // Pool.take] come before [Object.wait, Queue.poll]. When one stack is a prefix of the other,
      // the thread name breaks the tie.
      CollUtils.sorted(list, new Comparator<ThreadInfo>() {
        @Override public int compare(ThreadInfo o1, ThreadInfo o2) {
          StackTraceElement[] st1 = o1.getStackTrace(), st2 = o2.getStackTrace();
          for (int i = 0, n = Math.min(st1.length, st2.length); i < n; ++i) {
            int k = st1[i].getClassName().compareTo(st2[i].getClassName());
            if (k == 0) {
              k = st1[i].getMethodName().compareTo(st2[i].getMethodName());
            }
            if (k != 0) {
              return k;
            }
          }
          return o1.getThreadName().compareTo(o2.getThreadName());
        }
      });
    }
    // Captured once, so every elapsed-operation value in this render is measured against the same
    // instant.
    final long now = System.nanoTime();
    List<ByState> byState = Funcs.map(byStateMap.entrySet(), new Func<Map.Entry<ThreadState, List<ThreadInfo>>, ByState>() {
      @Override public ByState call(final Map.Entry<ThreadState, List<ThreadInfo>> me) {
        return new ByState() {
          @Override public ThreadState getThreadState() {
            return me.getKey();
          }

          @Override public String getState() {
            return Strings.formatEnum(getThreadState());
          }

          // Builds new views on every call, and each build runs getBlockedTimeMs again, which can
          // update THREAD_INFO_MAP.
          @Override public List<ThreadWebView> getThreads() {
            return Funcs.map(me.getValue(), new Func<ThreadInfo, ThreadWebView>() {
              @Override public ThreadWebView call(final ThreadInfo threadInfo) {
                final Long operationStart = THREAD_OPERATION_START.get(threadInfo.getThreadId());
                // Elapsed time is null for threads with no registered operation.
                final String operationElapsed = operationStart != null ? String.valueOf(Common.nanoToMs(now - operationStart)) : null;
                final Long blockedTimeMs = getBlockedTimeMs(threadInfo);
                final String lockName = threadInfo.getLockName();
                final String lockOwner = threadInfo.getLockOwnerName();
                final long lockOwnerId = threadInfo.getLockOwnerId();

                final List<StackTraceLine> stackTraceLines = makeStackTraceLines(threadInfo);
                return new ThreadWebView() {
                  @Override public String getName() {
                    return threadInfo.getThreadName();
                  }

                  @Override public String getId() {
                    return String.valueOf(threadInfo.getThreadId());
                  }

                  @Override public String getOperationElapsedMs() {
                    return operationElapsed;
                  }

                  // Comes from the group's state, not from the raw ThreadInfo state.
                  @Override public boolean isBlocked() {
                    return getThreadState() == ThreadState.BLOCKED;
                  }

                  @Override public String getBlockedTime() {
                    return blockedTimeMs == null ? null : blockedTimeMs + " ms";
                  }

                  @Override public String getLockName() {
                    return lockName;
                  }

                  @Override public String getLockOwner() {
                    return lockOwner;
                  }

                  @Override public String getLockOwnerId() {
                    // ThreadInfo reports -1 as the owner id when there is no lock owner, and that
                    // shows here as "-1".
                    return String.valueOf(lockOwnerId);
                  }

                  @Override public List<StackTraceLine> getStackTraceLines() {
                    return stackTraceLines;
                  }
                };
              }

              private List<StackTraceLine> makeStackTraceLines(final ThreadInfo threadInfo) {
                final List<StackTraceElement> stackTraceElements = Arrays.asList(threadInfo.getStackTrace());
                final int numLines = stackTraceElements.size();
                final Integer firstHidden = findFirstHiddenStackTrace(stackTraceElements);
                return Funcs.map(stackTraceElements, new Func<StackTraceElement, StackTraceLine>() {
                  // Counts calls so each line knows its frame position, which the hidden-frame
                  // checks compare against firstHidden.
                  private int _idx = 0;

                  @Override public StackTraceLine call(final StackTraceElement ste) {
                    final int idx = _idx++;
                    return new StackTraceLine() {
                      @Override public String getClassName() {
                        String full = getFullClassName();
                        int k = full.lastIndexOf('.');
                        // Drops the package and keeps nested-class markers. For example,
                        // "a.b.Outer$Inner" gives "Outer$Inner".
                        return full.substring(k < 0 ? 0 : k + 1, full.length());
                      }

                      @Override public String getMethodName() {
                        return ste.getMethodName();
                      }

                      @Override public String getLineNumber() {
                        return ste.isNativeMethod() ? "-" : String.valueOf(ste.getLineNumber());
                      }

                      @Override public String getFullClassName() {
                        return ste.getClassName();
                      }

                      @Override public String getLink() {
                        String fullClassName = getFullClassName();
                        // Cuts everything after the last '$' so nested and anonymous classes point
                        // to their outer source file. For example, "a.b.Outer$1" becomes
                        // "a/b/Outer.java".
                        int dollar = fullClassName.lastIndexOf('$');
                        if (dollar >= 0) {
                          fullClassName = fullClassName.substring(0, dollar);
                        }
                        String srcPath = fullClassName.replace('.', '/') + ".java";
                        // JDK classes link to a JDK source listing. Everything else links to a
                        // source viewer pinned to CHANGESET, with the line number as the anchor;
                        // native frames give "-".
                        if (srcPath.startsWith("java/")) {
                          return String.format("http://hg.openjdk.java.net/jdk7/jdk7/jdk/file/default/src/share/classes/%s", srcPath);
                        }
                        return String.format("http://testrunner.example/file?r=%s&path=src/%s#%s",
                            CHANGESET,
                            srcPath,
                            getLineNumber()
                        );
                      }

                      @Override public boolean isLinkable() {
                        // Native frames are not linkable, and neither are classes under sun.,
                        // com., net. or org.; java.* classes still get links.
                        if (!ste.isNativeMethod() && !getFullClassName().startsWith("sun.") && !getFullClassName().startsWith("com.")
                            && !getFullClassName().startsWith("net.") && !getFullClassName().startsWith("org.")) {
                          return true;
                        }
                        return false;
                      }

                      @Override public boolean isFirstHidden() {
                        if (firstHidden != null && idx == firstHidden) {
                          return true;
                        }
                        return false;
                      }

                      // The hidden range runs from firstHidden to the bottom of the stack, which
                      // holds the callers of the marker frame.
                      @Override public boolean isHidden() {
                        if (firstHidden != null && idx >= firstHidden) {
                          return true;
                        }
                        return false;
                      }

                      @Override public int getHiddenLines() {
                        // Number of collapsed frames. For five frames with the marker at index 2,
                        // firstHidden is 3 and this gives 2.
                        return numLines - firstHidden;
                      }
                    };
                  }
                });
              }

              // Returns the index just after the first marker frame found from the top, so the
              // marker itself stays visible and only its callers collapse. Returns null when no
              // marker appears.
              private Integer findFirstHiddenStackTrace(List<StackTraceElement> stackTraceLines) {
                for (int i = 0; i < stackTraceLines.size(); ++i) {
                  StackTraceElement ste = stackTraceLines.get(i);
                  for (Pair<String, String> p : STACK_TRACE_HIDE_BELOW_METHODS) {
                    if (ste.getClassName().equals(p.first) && ste.getMethodName().equals(p.second)) {
                      return i + 1;
                    }
                  }
                }
                return null;
              }

              // Blocked time since the snapshot stored when the blocked count last changed
              private Long getBlockedTimeMs(final ThreadInfo threadInfo) {
                if (!THREAD_MX_BEAN.isThreadContentionMonitoringEnabled()) {
                  return null;
                }
                ThreadInfo prevThreadInfo = THREAD_INFO_MAP.get(threadInfo.getThreadId());
                // No usable baseline exists on a first sighting or after the thread has entered
                // another blocked period. In that case the current snapshot becomes the baseline
                // and no time is shown.
                if (prevThreadInfo == null || prevThreadInfo.getBlockedCount() != threadInfo.getBlockedCount()) {
                  THREAD_INFO_MAP.put(threadInfo.getThreadId(), threadInfo);
                  return null;
                }
                // Both values are cumulative blocked milliseconds. For example, a baseline of 100
                // and a current value of 250, with the same blocked count, give 150.
                return threadInfo.getBlockedTime() - prevThreadInfo.getBlockedTime();
              }
            });
          }

          @Override public int compareTo(ByState o) {
            // Groups sort by enum declaration order, so runnable threads come first and waiting
            // threads last.
            return Compare.compareInt(getThreadState().ordinal(), o.getThreadState().ordinal());
          }

          @Override public String getCssClass() {
            // Gives names such as "web_socket_read" for the template's styling.
            return getThreadState().name().toLowerCase();
          }

          @Override public boolean isHiddenByDefault() {
            return getThreadState().isHiddenByDefault();
          }
        };
      }
    });
    // Sorts the groups using the compareTo defined above.
    CollUtils.sorted(byState);

    // The template is read from the classpath next to this class on every render and receives the
    // sorted groups as "byState".
    String template = Common.readResourceToString(ThreadDumpRenderer.class, "threadDump.st");
    return StringTemplateBuilder.t().attr("byState", byState).go(template).toString();
  }

  private static ThreadState getThreadState(ThreadInfo threadInfo) {
    StackTraceElement[] stackTrace = threadInfo.getStackTrace();
    if (stackTrace.length == 0) {
      return null;
    }
    // NEW threads are shown as runnable.
    switch (threadInfo.getThreadState()) {
      case NEW:
        return ThreadState.RUNNABLE;
      case RUNNABLE: {
        StackTraceElement current = stackTrace[0];
        // A runnable thread blocked in a raw socket read is labelled by the first frame down its
        // stack that is either an HTTP request parser or a database query executor. If neither
        // appears, it stays runnable.
        if (inMethod(current, "java.net.SocketInputStream", "socketRead0")) {
          for (StackTraceElement ste : stackTrace) {
            if (inMethod(ste, "org.mortbay.jetty.HttpParser", "parseNext")) {
              return ThreadState.WEB_SOCKET_READ;
            } else if (inMethod(ste, "org.postgresql.core.v3.QueryExecutorImpl", "execute")) {
              return ThreadState.DB_SOCKET_READ;
            }
          }
        }
        // Threads polling a selector in native code count as waiting, since they are idle even
        // though the JVM reports them as runnable.
        if (inMethod(current, "sun.nio.ch.KQueueArrayWrapper", "kevent0")) {
          return ThreadState.WAITING;
        }
        if (inMethod(current, "sun.nio.ch.EPollArrayWrapper", "epollWait")) {
          return ThreadState.WAITING;
        }
        return ThreadState.RUNNABLE;
      }
      case BLOCKED:
        return ThreadState.BLOCKED;
      case WAITING:
        return ThreadState.WAITING;
      case TIMED_WAITING:
        return ThreadState.TIMED_WAITING;
      case TERMINATED:
        return null;
      // Covers any Thread.State value not handled above.
      default:
        throw new AssertionError();
    }
  }

  private static boolean inMethod(StackTraceElement current, String className, String methodName) {
    if (current.getClassName().equals(className) && current.getMethodName().equals(methodName)) {
      return true;
    }
    return false;
  }

  /**
   * One group of threads sharing a display state, as read by the template.
   */
  public interface ByState extends Comparable<ByState> {
    ThreadState getThreadState();

    String getState();

    String getCssClass();

    List<ThreadWebView> getThreads();

    boolean isHiddenByDefault();
  }

  /**
   * One stack frame as shown in the dump, with its link and collapse flags.
   */
  public interface StackTraceLine {
    String getClassName();

    String getMethodName();

    String getLineNumber();

    String getFullClassName();

    boolean isLinkable();

    String getLink();

    boolean isFirstHidden();

    boolean isHidden();

    int getHiddenLines();
  }

  /**
   * Display states in the order they are shown; the two socket-read states split RUNNABLE threads
   * by where they are reading.
   */
  public static enum ThreadState {
    RUNNABLE, BLOCKED, WEB_SOCKET_READ, DB_SOCKET_READ, TIMED_WAITING, WAITING;

    /**
     * Only the runnable and blocked groups are expanded by default.
     */
    public boolean isHiddenByDefault() {
      switch (this) {
        case RUNNABLE:
        case BLOCKED:
          return false;
        default:
          return true;
      }
    }
  }

  /**
   * Per-thread values for the template. Values are fixed when the view is built, except for the
   * name and id, which read the snapshot directly.
   */
  public interface ThreadWebView {
    String getName();

    String getId();

    String getOperationElapsedMs();

    boolean isBlocked();

    String getBlockedTime();

    String getLockName();

    String getLockOwner();

    String getLockOwnerId();

    List<StackTraceLine> getStackTraceLines();
  }
}
