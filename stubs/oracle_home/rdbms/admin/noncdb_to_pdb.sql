-- Stand-in for the script that converts a non-CDB just plugged into a CDB: run in the new PDB, it
-- clears the plug-in violation that keeps the PDB open restricted (stubs/README.md).
DELETE FROM sys.pdb_plug_in_violations;
