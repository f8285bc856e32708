-- Stand-in for the database's catupgrd.sql: the phases the stand-in catctl.pl walks, in order,
-- one "PHASE <script> <what it does>" line each (catctl.pl -y lists them as [phase N]).
PHASE catupstr.sql Start of the upgrade and checks of the database
PHASE catupcat.sql Data dictionary (CATALOG)
PHASE catupprc.sql PL/SQL packages and types (CATPROC)
PHASE catupjav.sql Java components (JAVAVM, XML, CATJAVA)
PHASE catupxdb.sql XML DB (XDB)
PHASE catupcmp.sql Other components (OWM, CONTEXT, RAC)
PHASE catupend.sql End of the component scripts
PHASE catupreg.sql Registry moved to the new release
PHASE catuprcp.sql Recompile of invalid Oracle objects
PHASE catupfin.sql Final actions and restart
