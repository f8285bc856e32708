#!/usr/bin/env perl
# Stand-in for the database's catctl.pl, the upgrade driver. With -y it lists the phases of the
# upgrade script (catupgrd.sql in the -d directory) as "[phase N]" lines. Otherwise it runs them
# through this home's sqlplus in each container (-c, else all): each phase is recorded in
# registry$upg_resume and logged in <-l dir>/catupgrd<-i id>[cdbroot]0.log and on standard output;
# -R skips phases already done. At the end the container's registry moves to this home's release
# and the database restarts normally (-z: it is only shut down). See stubs/README.md.
use strict;
use warnings;
use Cwd qw(abs_path getcwd);
use File::Basename qw(dirname);
use Getopt::Long qw(:config no_ignore_case);
use IPC::Open2;
use POSIX qw(strftime);
use Time::HiRes qw(sleep time);

my $home = dirname(dirname(dirname(abs_path($0))));
my %o;
GetOptions(\%o, 'A', 'l=s', 'i=s', 'd=s', 'c=s', 'n=i', 'N=i', 'I', 't', 'T', 'z', 'R', 'u=s', 'f=s', 'y')
    && @ARGV == 1 or do {
    print "Usage: catctl.pl [-A] [-l logdir] [-i id] [-d dir] [-c 'containers'] [-n n] [-N n] [-I] [-t] [-T]\n",
          "                 [-z] [-R] [-u user -f file] [-y] script.sql\n";
    exit 1;
};
my $file = ($o{d} // getcwd()) . "/$ARGV[0]";
open(my $fh, '<', $file) or do { print "catctl.pl: Unable to open $file: $!\n"; exit 1 };
my @phases = map { /^PHASE\s+(\S+)\s*(.*?)\s*$/ ? [$1, $2] : () } <$fh>;
if ($o{y}) {
    print "Analyzing file $file\n";
    print "[phase $_] type is 1 with 1 Files\n$phases[$_][0]\n" for 0 .. $#phases;
    exit 0;
}

open(my $vf, '<', "$home/version") or die "catctl.pl: no $home/version\n";
my ($target) = grep { /\S/ && !/^#/ } <$vf>;
chomp $target;
my ($logdir, $id, $cdb, $log, $line) = ($o{l} // getcwd(), $o{i} // '', 0, undef, '-' x 54);
my @cons = defined $o{c} ? split(/[\s,]+/, $o{c} =~ s/['"]//gr) : (undef);

sub now { strftime('%Y-%m-%d %H:%M:%S', localtime) }

sub say_log { for (@_) { print "$_\n"; print $log "$_\n" if $log } }

# catupgrd<id>0.log, with "cdbroot" added for the root on 19 and later, and the container name
# for a PDB when catctl itself chose the containers (no -c).
sub logpath {
    my $con = shift;
    my $suffix = !defined $con ? '' : $con eq 'CDB$ROOT' ? ($target =~ /^(\d+)/ && $1 >= 19 ? 'cdbroot' : '')
               : defined $o{c} ? '' : lc($con) =~ s/\W/_/gr;
    return "$logdir/catupgrd$id${suffix}0.log";
}

sub fail {
    open($log, '>>', logpath($cons[0])) or undef $log unless $log;
    say_log(@_, 'catctl.pl: upgrade stopped with errors');
    exit 1;
}

# Runs statements in one sqlplus session (in a container of a CDB); gives what it printed.
sub sql {
    my ($con, @stmts) = @_;
    my $script = "SET HEADING OFF FEEDBACK OFF PAGESIZE 0 LINESIZE 32767 TRIMOUT ON ECHO OFF\n"
        . ($cdb && defined $con ? "ALTER SESSION SET CONTAINER=$con;\n" : '') . join('', map { "$_\n" } @stmts) . "EXIT\n";
    my $pid = open2(my $out, my $in, "$home/bin/sqlplus", '-S', '/ as sysdba');
    print $in $script;
    close $in;
    my $res = do { local $/; <$out> } // '';
    waitpid($pid, 0);
    return $res =~ s/\s+\z//r;
}

sub check { my @e = grep { /^\s*(ORA|SP2|LRM)-\d+/ } split /\n/, shift; fail(@e) if @e }

my $status = sql(undef, 'SELECT status FROM sys.v$instance;');
check($status);
$cdb = sql(undef, 'SELECT cdb FROM sys.v$database;') eq 'YES' ? 1 : 0;
@cons = ('CDB$ROOT', split /\n/, sql('CDB$ROOT', 'SELECT name FROM sys.v$pdbs ORDER BY con_id;')) if $cdb && !defined $o{c};
my $with_root = !$cdb || grep { defined && $_ eq 'CDB$ROOT' } @cons;
fail('ORA-39700: database must be opened with UPGRADE option') if $with_root && $status ne 'OPEN MIGRATE';
fail('ORA-01109: database not open') if $status !~ /^OPEN/;

my $grand = time;
for my $con (@cons) {
    my $name = $con // sql(undef, 'SELECT name FROM sys.v$database;');
    close $log if $log;
    open($log, '>', logpath($con)) or die "catctl.pl: cannot write in $logdir: $!\n";
    say_log("catctl.pl stand-in, release $target", "Analyzing file $file", $line,
            sprintf('Phases [0-%d]         Start Time:[%s]', $#phases, now()), "Container Lists Inclusion:[$name]", $line);
    if (defined $con && $con ne 'CDB$ROOT') {
        my $mode = sql('CDB$ROOT', "SELECT open_mode FROM sys.v\$pdbs WHERE name = '$con';");
        check($mode);
        fail("ORA-65011: Pluggable database $con does not exist.") if $mode eq '';
        check(sql('CDB$ROOT', $mode eq 'MOUNTED' ? () : ("ALTER PLUGGABLE DATABASE \"$con\" CLOSE IMMEDIATE;"),
                  "ALTER PLUGGABLE DATABASE \"$con\" OPEN UPGRADE;")) if $mode ne 'MIGRATE';
    }
    my %done;
    if ($o{R}) {
        my $out = sql($con, "SELECT phaseno FROM sys.registry\$upg_resume WHERE errorcnt = 0 AND version = '$target' ORDER BY phaseno;");
        check($out);
        %done = map { $_ => 1 } split /\n/, $out;
        say_log(sprintf('Serial   Phase #:%-3d [%s] %s  done before, skipped (-R)', $_, $name, $phases[$_][0]))
            for grep { $done{$_} } 0 .. $#phases;
    }
    my ($start, $running, $t) = (time, undef, 0);
    # One session per phase: the end of the phase before (errorcnt 0), then the start of this one
    # (errorcnt -1, starttime = endtime), as the upgrade monitor's queries read them.
    for my $n ((grep { !$done{$_} } 0 .. $#phases), undef) {
        my @stmts = defined $running ? ("UPDATE sys.registry\$upg_resume SET endtime = '" . now()
            . "', errorcnt = 0 WHERE phaseno = $running AND version = '$target';") : ();
        push @stmts, "DELETE FROM sys.registry\$upg_resume WHERE phaseno = $n AND version = '$target';",
            "INSERT INTO sys.registry\$upg_resume (phaseno, errorcnt, starttime, endtime, version) VALUES ($n, -1, '"
            . now() . "', '" . now() . "', '$target');" if defined $n;
        check(sql($con, @stmts, 'COMMIT;'));
        say_log(sprintf('Serial   Phase #:%-3d [%s] Files:1  Time: %.1fs  %s  %s', $running, $name, time - $t,
                        @{ $phases[$running] })) if defined $running;
        ($running, $t) = ($n, time);
        sleep 0.2 if defined $n;
    }
    my $out = sql($con, "UPDATE sys.registry\$ SET prv_version = version, version = '$target' WHERE namespace = 'SERVER' AND cid <> 'APEX' AND version <> '$target';",
                  "DELETE FROM invalid_objects WHERE oracle_maintained = 'Y';", 'COMMIT;');
    check(join "\n", grep { !/ORA-00942|ORA-00900/ } split /\n/, $out);    # a database without these tables
    check(sql('CDB$ROOT', "ALTER PLUGGABLE DATABASE \"$con\" CLOSE IMMEDIATE;",
              "ALTER PLUGGABLE DATABASE \"$con\" OPEN" . ($con eq 'PDB$SEED' ? ' READ ONLY;' : ';')))
        if defined $con && $con ne 'CDB$ROOT' && !$with_root;
    say_log($line, sprintf('Phases [0-%d]         End Time:[%s]', $#phases, now()), $line,
            sprintf('Container %s upgraded to %s. Time: %ds', $name, $target, time - $start));
}
if ($with_root) {
    close $log;
    open($log, '>>', logpath($cons[0])) or die "catctl.pl: cannot write in $logdir: $!\n";
    my $out = sql(undef, 'SHUTDOWN IMMEDIATE', $o{z} ? () : ('STARTUP'));
    say_log(grep { /\S/ } split /\n/, $out);
    check($out);
}
say_log(sprintf('Grand Total Time: %ds', time - $grand));
exit 0;
