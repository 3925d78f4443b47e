/*
 * Runs one of four jobs, chosen by kind, when execute is called. Kind 0, kind 1 and every other
 * value except 2 read a started process's standard output line by line. Each non-blank line is
 * stored on a status object, checked for marker text and appended to a log file. Kind 2 flips a
 * settings switch and saves its new state. The reading branches block until the output stream
 * ends, so execute does not return while the process keeps its output open.
 */
package ru.ralretec;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;

// kind selects which process output is read into its sink and log file, or the switch toggle (kind 2)
public final class LogReaderTask implements StopCondition {
    /**
     * Selects the branch in execute; negative values and values above 2 fall to the default
     * branch, the same as 3.
     */
    public final int kind;
    /**
     * These are typed Object so one class can serve every branch: for kind 2 they hold the switch
     * holder, the settings fragment and the preference key; for the other kinds they hold a
     * Process, its status object and a File.
     */
    public final Object source;
    public final Object sink;
    public final Object logFile;

    public LogReaderTask(Object source, Object sink, Object logFile, int kind) {
        this.kind = kind;
        this.source = source;
        this.sink = sink;
        this.logFile = logFile;
    }

    @Override
    public final Object execute() {
        switch(kind){
        case 0:
            Process process = (Process)source;
            UsqueOutput sink = (UsqueOutput) this.sink;
            File logFile = (File) this.logFile;

            try {
                InputStream inputStream = process.getInputStream();
                // A null stream throws here, and the outer handler then ends the task with the
                // unit result.
                RuntimeSupport.checkNotNullValue(inputStream, "getInputStream(...)");
                Charset charset = CharsetConstants.DEFAULT;
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);
                BufferedReader it = new BufferedReader(inputStreamReader, 8192);

                try {
                    // Each step of the iterator reads one more line, so the loop ends only when
                    // the process closes its output.
                    Iterator lineIterator = ((LineIterable) ViewUtils.lines(it)).iterator();
                    while (lineIterator.hasNext()) {
                        String line = (String) lineIterator.next();
                        // Blank lines are neither stored as lastOutput nor written to the log.
                        if (!StringHelpers.isBlank(line)) {
                            // This is overwritten for every line, so lastOutput holds the most
                            // recent non-blank line; the flags below are only ever set to true
                            // here and never cleared.
                            sink.lastOutput = line;
                            if (StringHelpers.contains(line, "Connected to MASQUE server", false)) {
                                sink.connected = true;
                            }
                            if (StringHelpers.contains(line, "Failed to connect tunnel", false)) {
                                sink.connectionFailed = true;
                            }
                            // A failed append is swallowed, so one bad write does not stop reading
                            // the stream.
                            try {
                                FileAppender.append(logFile, line + "\n");
                            } catch (Exception ignore) {
                            }
                        }
                    }
                } catch (Throwable th) {
                    // On a read error, the reader is closed with the original throwable attached,
                    // and for ordinary exceptions the task ends with the unit result instead of
                    // propagating.
                    try {
                        throw th;
                    } catch (Throwable th2) {
                        try {
                            PsiphonFiles.closeWithCause(it, th);
                            throw th2;
                        } catch (Exception ignore2) {
                            return UnitResult.INSTANCE;
                        }
                    }
                }
                // This is the normal end of the stream: the reader is closed and any failure on
                // close is ignored.
                try {
                    it.close();
                } catch (Exception ignore4) {
                }
                return UnitResult.INSTANCE;
            } catch (Exception ignore3) {
                return UnitResult.INSTANCE;
            }

        case 1:
            Process process_1 = (Process) source;
            PsiphonTunnelManager sink_1 = (PsiphonTunnelManager) this.sink;
            File logFile_1 = (File) this.logFile;

            try {
                InputStream inputStream_1 = process_1.getInputStream();
                RuntimeSupport.checkNotNullValue(inputStream_1, "getInputStream(...)");
                Charset charset_1 = CharsetConstants.DEFAULT;
                InputStreamReader inputStreamReader_1 = new InputStreamReader(inputStream_1, charset_1);
                BufferedReader  it_1 = new BufferedReader(inputStreamReader_1, 8192);

                try {
                    Iterator lineIterator_1 = ((LineIterable) ViewUtils.lines(it_1)).iterator();
                    while (lineIterator_1.hasNext()) {
                        String line_1 = (String) lineIterator_1.next();
                        if (!StringHelpers.isBlank(line_1)) {
                            sink_1.lastOutput = line_1;
                            // A stop is requested by a tunnels notice whose count is not zero, or
                            // by any line containing CONNECTED. For example, a notice with
                            // "count":2 sets the flag and one with "count":0 does not.
                            if (StringHelpers.contains(line_1, "\"noticeType\":\"Tunnels\"", false) && !StringHelpers.contains(line_1, "\"count\":0", false)) {
                                sink_1.stopRequested = true;
                            }
                            if (StringHelpers.contains(line_1, "CONNECTED", false)) {
                                sink_1.stopRequested = true;
                            }
                            if (StringChecks.startsWith(line_1, "panic:") || StringHelpers.contains(line_1, "fatal error:", false)) {
                                sink_1.crashed = true;
                                // Only the first crash line is kept: after "panic: x" and then
                                // "fatal error: y", crashMessage stays "panic: x". This check
                                // needs crashMessage to be non-null before the first crash line
                                // arrives.
                                if (sink_1.crashMessage.length() == 0) {
                                    sink_1.crashMessage = StringHelpers.trim(line_1).toString();
                                }
                            }
                            try {
                                FileAppender.append(logFile_1, line_1 + "\n");
                            } catch (Exception ignore) {
                            }
                        }
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } catch (Throwable th2) {
                        try {
                            PsiphonFiles.closeWithCause(it_1, th);
                            throw th2;
                        } catch (Exception ignore2) {
                            return UnitResult.INSTANCE;
                        }
                    }
                }
                try {
                    it_1.close();
                } catch (Exception ignore4) {
                }
                return UnitResult.INSTANCE;
            } catch (Exception ignore3) {
                return UnitResult.INSTANCE;
            }

        case 2:
            SwitchViewHolder holder = (SwitchViewHolder)source;
            BaseFragment sink_2 = (SettingsFragment) this.sink;
            String key = (String) this.logFile;

            // flip the switch and store its new state under the key
            Object group = holder.toggle;
            // toggle is re-read and null-checked before each use; a null switch raises the
            // uninitialized error instead of continuing.
            if (group == null) {
                RuntimeSupport.throwUninitialized("toggle");
                throw null;
            }
            // The new state is the inverse of the current one, so each call flips the switch
            // exactly once.
            boolean isChecked = !((MaterialSwitch)group).isChecked();
            group = holder.toggle;
            if (group == null) {
                RuntimeSupport.throwUninitialized("toggle");
                throw null;
            }
            ((MaterialSwitch)group).setChecked(isChecked);
            SharedPreferences pref = RuntimeSupport.defaultSharedPreferences(sink_2.requireHostContext());
            RuntimeSupport.checkNotNullValue(pref, "getDefaultSharedPreferences(...)");
            // apply saves the change asynchronously, and in this branch the key comes from the
            // logFile field.
            pref.edit().putBoolean(key, isChecked).apply();
            return UnitResult.INSTANCE;

        default:
            Process process_3 =(Process) source;
            XrayOutput  sink_3 =(XrayOutput)this.sink;
            File logFile_3 =(File)  this.logFile;
            try {
                InputStream inputStream_2 =  process_3.getInputStream();
                RuntimeSupport.checkNotNullValue(inputStream_2, "getInputStream(...)");
                Charset charset_2 = CharsetConstants.DEFAULT;
                InputStreamReader inputStreamReader_2 = new InputStreamReader(inputStream_2, charset_2);
                BufferedReader it_3 = new BufferedReader(inputStreamReader_2, 8192);
                try {
                    Iterator lineIterator_3 = ((LineIterable) ViewUtils.lines(it_3)).iterator();
                    while (lineIterator_3.hasNext()) {
                        String line_3= (String) lineIterator_3.next();
                        if (!StringHelpers.isBlank(line_3)) {
                            sink_3.lastOutput = line_3;
                            // This branch also copies every non-blank line to the Android log at
                            // info level.
                            Log.i("XrayCore", line_3);
                            try {
                                FileAppender.append(logFile_3, line_3 + "\n");
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } catch (Throwable th2) {
                        try {
                            PsiphonFiles.closeWithCause(it_3, th);
                            throw th2;
                        } catch (Exception ignored_3) {
                            return UnitResult.INSTANCE;
                        }
                    }
                }
                try {
                    it_3.close();
                } catch (Exception ignored_5) {
                }
                return UnitResult.INSTANCE;
            } catch (Exception ignored_4) {
                return UnitResult.INSTANCE;
            }
        }
    }
}
