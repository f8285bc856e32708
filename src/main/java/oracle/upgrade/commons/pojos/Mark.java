/*
 * Times one stage of a job: the stage is fixed at construction, start defaults to the moment the
 * mark is built, and end stays null until setEnd is called.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Optional;

import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Start and end time of one stage of a job. A new mark starts now.
 */
public class Mark implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Stage stage;
    private LocalDateTime start = LocalDateTime.now();
    private LocalDateTime end = null;

    public Mark(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStart(LocalDateTime start) {
        this.start = start;
    }

    public void setEnd(LocalDateTime end) {
        this.end = end;
    }

    /**
     * Returned as Optional because setStart(null) or an unfinished stage, whose end is still null,
     * leaves the value empty.
     */
    public Optional<LocalDateTime> getStart() {
        return Optional.ofNullable(start);
    }

    public Optional<LocalDateTime> getEnd() {
        return Optional.ofNullable(end);
    }
}
