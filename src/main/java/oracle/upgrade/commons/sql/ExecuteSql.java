package oracle.upgrade.commons.sql;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Runs SQL and sqlplus commands as SYSDBA through the sqlplus of a home, one session per call.
 * Statements end with ";" and may be several in one text. Values go in as bind variables :b1,
 * :b2 and so on. In a CDB the session first moves to the container given; for a non-CDB the
 * container is ignored.
 */
public class ExecuteSql {

    /**
     * Bare values: no headings, feedback or page breaks, wide lines and plain numbers.
     */
    private static final String SETTINGS = "SET HEADING OFF FEEDBACK OFF PAGESIZE 0 LINESIZE 32767 LONG 1000000 "
            + "TRIMOUT ON TRIMSPOOL ON NUMWIDTH 38 ECHO OFF VERIFY OFF TAB OFF\n";
    private static final Pattern ERROR = Pattern.compile("^(ORA|SP2)-\\d+", Pattern.MULTILINE);

    private final ExecutionEnv env;
    private final UpgLogger logger;
    private final boolean cdb;

    public ExecuteSql(ExecutionEnv env, UpgLogger logger, boolean cdb) {
        this.env = env;
        this.logger = logger;
        this.cdb = cdb;
    }

    public static ExecuteSql execFromSource(UpgLogger logger, UpgradeConfig uc) {
        return new ExecuteSql(ExecutionEnv.getSourceEnv(uc), logger, uc.isCdb());
    }

    public static ExecuteSql execFromTarget(UpgLogger logger, UpgradeConfig uc) {
        return new ExecuteSql(ExecutionEnv.getTargetEnv(uc), logger, uc.isCdb());
    }

    /**
     * One element per row, trimmed; a NULL value gives an empty element, and no row an empty
     * list.
     */
    public List<String> quickSQL(String conName, String sql, String... binds) throws SQLException {
        String output = run(conName, sql, binds);
        if (output.isEmpty()) {
            return new ArrayList<>();
        }
        // The last line break ends the last row; it opens no new one.
        return Arrays.stream(output.replaceAll("\\r?\\n\\z", "").split("\\r?\\n", -1)).map(String::trim)
                .collect(Collectors.toList());
    }

    /**
     * The output of the statements, trimmed: the value of a one-row query, or what a command
     * prints.
     */
    public String simpleQuery(String conName, String sql, String... binds) throws SQLException {
        return run(conName, sql, binds).trim();
    }

    public String simpleQuery(String sql) throws SQLException {
        return simpleQuery(null, sql);
    }

    /**
     * Like simpleQuery, with null for an error or no value.
     */
    public String simpleQueryNoError(String conName, String sql) {
        try {
            String value = simpleQuery(conName, sql);
            return value.isEmpty() ? null : value;
        } catch (SQLException e) {
            logger.warn(e.getMessage());
            return null;
        }
    }

    public String simpleQueryNoError(String sql) {
        return simpleQueryNoError(null, sql);
    }

    /**
     * Runs the commands in one session and gives all they printed, errors included. With quiet
     * the output holds bare values only; the spool file, when given, gets a copy.
     */
    public String doSqlCmds(List<String> cmds, String conName, String spoolFile, boolean quiet) {
        String output = execute(cmds, conName, quiet).getOutput();
        if (spoolFile != null) {
            try {
                Files.write(Paths.get(spoolFile), output.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        return output;
    }

    private ExecuteProcess.ProcessResult execute(List<String> cmds, String conName, boolean quiet) {
        StringBuilder script = new StringBuilder(quiet ? SETTINGS : "");
        if (cdb && conName != null) {
            script.append("ALTER SESSION SET CONTAINER=").append(conName).append(";\n");
        }
        cmds.forEach(cmd -> script.append(cmd).append(cmd.endsWith("\n") ? "" : "\n"));
        script.append("EXIT\n");
        logger.debug(script.toString());
        List<String> command = Arrays.asList(env.bin("sqlplus"), "-S", "/ as sysdba");
        return new ExecuteProcess(env, logger).doCmds(command, script.toString(), null);
    }

    /**
     * Sets the binds, runs the statement and raises the ORA- and SP2- errors it printed, or the
     * failure of sqlplus itself.
     */
    private String run(String conName, String sql, String... binds) throws SQLException {
        List<String> cmds = new ArrayList<>();
        for (int i = 0; i < binds.length; i++) {
            cmds.add("VARIABLE b" + (i + 1) + " VARCHAR2(4000)");
            cmds.add("EXEC :b" + (i + 1) + " := '" + binds[i].replace("'", "''") + "'");
        }
        cmds.add(sql);
        ExecuteProcess.ProcessResult result = execute(cmds, conName, true);
        String output = result.getOutput();
        if (!result.wasSuccessful() || ERROR.matcher(output).find()) {
            throw new SQLException(output.trim());
        }
        return output;
    }
}
