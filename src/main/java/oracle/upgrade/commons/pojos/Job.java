/*
 * Records the state of one job for a database: stage, operation and status, start, end and
 * last-pulse times, a short message, group names per container, a free-form context map and
 * per-stage timing marks. Most setters return the job so calls can be chained. toString and
 * hashCode call methods on stage, operation and status, so those must be set before either is
 * used. Marks are reset from initializeMarks, and only while the stage is SETUP.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class Job implements Serializable {

    private static final long serialVersionUID = -6512611300001831595L;

    private final int jobid;
    private final String dbname;
    /**
     * Stage, operation and status start null; getStageName, getOperationName and getStatusName
     * throw NullPointerException until they are set.
     */
    private Stage stage = null;
    private Operation operation = null;
    private Status status = null;
    private String details = null;
    private String errorDetails = null;
    private String message = null;
    private LocalDateTime startTime = null;
    private LocalDateTime endTime = null;
    /**
     * Set at construction and moved forward only by pulse, so it always has a value.
     */
    private LocalDateTime lastUpdate = LocalDateTime.now();
    private boolean monitor = false;
    /**
     * Maps a container name to a group name; getGrpName looks entries up by an upper-case key, so
     * it only finds them if they were stored in upper case.
     */
    private final Map<String,String> grps = new HashMap<>();
    /**
     * ConcurrentHashMap rejects null keys and values, so addJobContext with a null value throws
     * NullPointerException.
     */
    private final Map<String, String> jobContext = new ConcurrentHashMap<>();
    /**
     * Holds at most one mark per stage when filled through setStartMark, which reuses an existing
     * mark instead of adding a second one.
     */
    private final List<Mark> marks = new ArrayList<>();

    /**
     * Pattern with a two-digit year, month and day, then hours and minutes, used for the start and
     * end times.
     */
    public static final String DATE_FORMAT = "yy/MM/dd HH:mm";

    private static final String PULSE_FORMAT = "HH:mm:ss";
    private static final String LOG_FORMAT = "yyyyMMdd";

    public Job(final int jobid, final String dbname) {
        this.jobid = jobid;
        this.dbname = dbname;
    }
    
    public Operation getOperation() {
        return operation;
    }

    public String getOperationName() {
        return operation.toString();
    }

    public Job setOperation(final Operation operation) {
        this.operation = operation;
        return this;
    }

    public Status getStatus() {
        return status;
    }
    
    public String getStatusName() {
        return status.toString();
    }

    public Job setStatus(final Status status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public Job setMessage(String message) {
        // A null message is ignored and the previous message is kept.
        final int max = 40;
        if (message == null) {
            return this;
        }

        // Line separators become spaces before the length cut, so the stored text stays on one
        // line.
        message = message.replace(System.lineSeparator(), " ");
        // For example, a 55-character message keeps only its first 40 characters.
        if (message.length() > max) {
            message = message.substring(0, max);
        }
        
        this.message = message;
        return this;
    }

    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }
    
    public String getFormattedLastUpdateTime() {
        return getLastUpdate().format(DateTimeFormatter.ofPattern(PULSE_FORMAT));
    }

    public void pulse() {
        lastUpdate = LocalDateTime.now();
    }
    
    public String getFormattedStartTime() {
        // Start and end times show as "N/A" until they are set, instead of failing on null.
        if (getStartTime() == null) {
            return "N/A";
        }
        
        return getStartTime().format(DateTimeFormatter.ofPattern(DATE_FORMAT));
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public String getFormattedEndTime() {
        if (getEndTime() == null) {
            return "N/A";
        }
        
        return getEndTime().format(DateTimeFormatter.ofPattern(DATE_FORMAT));
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    public Job setEndTime(final LocalDateTime endTime) {
        this.endTime = endTime;
        return this;
    }

    public int getJobId() {
        return jobid;
    }

    public String getDbname() {
        return dbname;
    }

    @Override
    public String toString() {
        return "jobid: " + jobid 
                + " dbname: " + dbname 
                + " stage: " + getStageName() 
                + " operation: " + getOperationName() 
                + " status: " + getStatusName() 
                + " message: " + message
                + " startTime: " + getFormattedStartTime()
                + " lastUpdate: " + lastUpdate
                + " endTime: " + getFormattedEndTime()
                + " monitored: " + isMonitored();
    }

    public Stage getStage() {
        return stage;
    }
    
    public String getStageName() {
        return stage.toString();
    }

    public Job setStage(final Stage stage) {
        this.stage = stage;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public void addGrpName(final String container, final String grpName){
        this.grps.put(container, grpName);
    }
    public void rmGrpName(final String container){
        this.grps.remove(container);
    }
    
    public String getGrpName(final UpgradeConfig upgcfg){        
        String key;
        
        WorkOption workOption = upgcfg.getWorkOption();
        switch (workOption){
            case normal:
                // In normal mode the CDB root group is stored under "CDB$ROOT", and a non-CDB's
                // group is stored under its SID.
                key = upgcfg.isCdb() ? "CDB$ROOT" : upgcfg.getSID();
                break;
            case noncdb2pdb:
            case sameverpdb:
            case noncdb20:
                key = upgcfg.getSID();
                break;
            // Unplug-plug jobs have no group by design; this returns null without reading the map.
            case unplugPlug:
                return null;
            // Any work option not listed here is rejected with its name as the message.
            default :
                throw new IllegalArgumentException(workOption.name());
        }
 
        // For example, SID "orcl" is looked up as "ORCL"; a missing key returns null.
        return grps.get(key.toUpperCase());
    }

    public void setStartTime(final LocalDateTime startTime) {
        this.startTime = startTime;
    }

    /**
     *
     * @return Tells if a job is being monitored.
     */
    public boolean isMonitored() {
        return monitor;
    }

    /**
     * Tells the upgrade engine to monitor this job.
     * @param enable define if the upgrade engine monitors this job.
     */
    public void setMonitored(boolean enable) {
        monitor = enable;
    }

    public Optional<String> getJobContext(String key) {
        // Both overloads for enum keys use name(), so a ContextValues key and its name string
        // refer to the same entry.
        return Utilities.getMapValue(jobContext,key);
    }

    public Optional<String> getJobContext(ContextValues key) {
        return getJobContext(key.name());
    }

    public void addJobContext(String key, String value) {
        jobContext.put(key, value);
    }

    public void addJobContext(ContextValues key, String value) {
        jobContext.put(key.name(), value);
    }

    public void removeJobContext(String key) {
        jobContext.remove(key);
    }

    public void removeJobContext(ContextValues key) {
        jobContext.remove(key.name());
    }

    public void resetJobContext() {
        jobContext.clear();
    }

    /**
     * Formats the start time as year, month and day with no separators; it fails if the start time
     * has not been set.
     */
    public String getLogExtension() {
        return getStartTime().format(DateTimeFormatter.ofPattern(LOG_FORMAT));
    }

    public boolean containsKey(String key) {
        return jobContext.containsKey(key);
    }

    /**
     * Returns the live map, not a copy, so changes made through it change this job's context.
     */
    public Map<String, String> getFullContextTable() {
        return jobContext;
    }

    @Override
    public int hashCode() {
        // Combines stage, status and operation with the usual multiplier of 31, so the hash
        // changes whenever any of the three changes.
        int result = stage.hashCode();
        result = 31 * result + status.hashCode();
        result = 31 * result + operation.hashCode();
        return result;
    }

    public void initializeMarks() {
        // Outside SETUP this does nothing, so marks collected during later stages are kept.
        if (getStage() != Stage.SETUP) {
            return;
        }
        // Clears the marks from any earlier run before the SETUP mark is added again.
        marks.clear();
        setStartMark(Stage.SETUP);
    }

    public void setStartMark(final Stage stage) {
        // Linear search by stage; when a mark for the stage already exists, its start is reset to
        // now.
        for (Mark mark: marks) {
            if (mark.getStage() == stage) {
                mark.setStart(LocalDateTime.now());
                return;
            }
        }
        // Adds a mark for a stage that has none yet; what the new mark holds at first is decided
        // by the Mark constructor.
        marks.add(new Mark(stage));
    }

    public Optional<LocalDateTime> getStartMark(final Stage stage) {
        for (Mark mark: marks) {
            if (mark.getStage() == stage) {
                return mark.getStart();
            }
        }
        return Optional.empty();
    }

    /**
     * Returns false when no mark exists for the stage, so no end time is recorded for a stage that
     * was never started.
     */
    public boolean setEndMark(final Stage stage) {
        for (Mark mark: marks) {
            if (mark.getStage() == stage) {
                mark.setEnd(LocalDateTime.now());
                return true;
            }
        }
        return false;
    }

    /**
     * An empty Optional here can mean either that the stage has no mark or that its mark has no
     * end yet.
     */
    public Optional<LocalDateTime> getEndMark(final Stage stage) {
        for (Mark mark: marks) {
            if (mark.getStage() == stage) {
                return mark.getEnd();
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the live list, so callers see later marks and can change this job's marks.
     */
    public List<Mark> getMarks() {
        return marks;
    }

}
