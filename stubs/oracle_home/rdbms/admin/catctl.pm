# Stand-in for the database's catctl.pm: the summary routine of the upgrade driver.
# catctlInsertSummaryRpt(logFile, reportFile, lineTag, isCdb, totalLabel, seconds, displayTag)
# appends to reportFile the phase times that catctl.pl logged ("Phase #:N [container] ... Time:
# Xs" lines of logFile, and for a CDB of the other catupgrd<id>*0.log files beside it), slowest
# first under "Upgrade Times Sorted In Descending Order", then totalLabel and displayTag lines
# with the seconds given.
package catctl;

use strict;
use warnings;
use Exporter 'import';
use File::Basename qw(basename dirname);

our @EXPORT_OK = qw(catctlInsertSummaryRpt);

sub catctlInsertSummaryRpt {
    my ($logFile, $reportFile, $lineTag, $isCdb, $totalLabel, $seconds, $displayTag) = @_;
    my @logs = ($logFile);
    if ($isCdb && basename($logFile) =~ /^(catupgrd.*?)(?:cdbroot)?0\.log$/) {
        my $stem = $1;
        push @logs, grep { $_ ne $logFile } glob(dirname($logFile) . "/${stem}*0.log");
    }
    my @times;
    for my $log (@logs) {
        open(my $fh, '<', $log) or next;
        while (<$fh>) {
            push @times, [$1, $2, $4, $3] if /Phase #:\s*(\d+)\s+\[([^\]]*)\].*?Time:\s*([\d.]+)s\s+(\S+)/;
        }
        close $fh;
    }
    my $d = int($seconds / 86400);
    my $elapsed = sprintf('%dd:%02dh:%02dm:%02ds', $d, ($seconds / 3600) % 24, ($seconds / 60) % 60, $seconds % 60);
    open(my $out, '>>', $reportFile) or return 0;
    print $out "$lineTag\n", 'Upgrade Times Sorted In Descending Order', ($isCdb ? ' (all containers)' : ''), "\n", "$lineTag\n";
    printf $out "%-12s Phase #:%-3d %-16s %8.1fs\n", $_->[1], $_->[0], $_->[2], $_->[3]
        for sort { $b->[3] <=> $a->[3] || $a->[0] <=> $b->[0] } @times;
    print $out "$lineTag\n", "$totalLabel" . "[$elapsed]\n", "$displayTag$elapsed]\n";
    close $out;
    return 1;
}

1;
