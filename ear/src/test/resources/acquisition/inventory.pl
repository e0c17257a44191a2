# The acquisition script of the Perl data source type in the acquisition tests: one host row per name in
# --Hosts and one volume of --VolumeSizeMb on each, written as the tab-separated <table>.csv files the
# server loads from its temporary directory (the script's working directory).
use strict;
use Getopt::Long;

my ($hosts, $size) = ('', 100);
GetOptions('Hosts=s' => \$hosts, 'VolumeSizeMb=i' => \$size) or die "bad options\n";
my @names = grep { length } split /,/, $hosts;
open(my $host, '>', 'host.csv') or die "host.csv: $!\n";
open(my $volume, '>', 'volume.csv') or die "volume.csv: $!\n";
my $id = 0;
for my $name (@names) {
    $id++;
    print $host join("\t", $id, $name, "SCRIPT-$id"), "\n";
    print $volume join("\t", 100 + $id, "vol_$name", $size, $id), "\n";
}
close($host);
close($volume);
