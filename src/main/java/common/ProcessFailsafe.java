package common;

import org.joda.time.Duration;

/**
 * This is a class that will kill off a process after a certain amount of time. 
 */
public class ProcessFailsafe extends AbstractFailsafe {

    public static final int SIG_TERM = 143;

    private final Process process;
    public ProcessFailsafe(Process process, Duration timeout) {
        super(timeout);        
        this.process = process;
    }
    
    /**
     * On cancel the process is destroyed, so a thread waiting on it returns.
     */
    @Override protected void cancelOperation() {
        process.destroy();
    }
}
