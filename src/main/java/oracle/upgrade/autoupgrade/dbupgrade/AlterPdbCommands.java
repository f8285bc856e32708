/*
 * Ties each constant to one fixed SQL statement, stored by the constructor and read back unchanged
 * through getVal.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

/**
 * Class to house all commands used in AlterPdb Class
 * 
 */

public enum AlterPdbCommands
{
        /**
         * Turns off every PL/SQL compiler warning category at system level; the stored text keeps
         * its trailing semicolon.
         */
        DISABLE_PLSQL_WARNINGS ( 
            		"ALTER SYSTEM SET PLSQL_WARNINGS='DISABLE:ALL';"
            		);

        
        
        
        
        private final String command;
        
        private AlterPdbCommands ( String command )
        {
            this.command = command;            
        }
        
        public String getVal ()
        {
            return command;
        }
        
        
        
}
