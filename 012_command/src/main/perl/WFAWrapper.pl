#!/usr/bin/perl
# Runs a Perl command or script for the WFA server, which calls it from <JBOSS_HOME>/../perl/ as
#   perl WFAWrapper.pl --Perl <interpreter> --INCPaths "<dir>:<dir>..." --Script "./<file> --<Name> '<value>' ..."
# in the directory of the script file. The script gets the include paths and the server's stdin,
# stdout and stderr: it reads the callback URI from stdin, prints "<name> <value>" lines to return
# values, and anything it writes to stderr fails the run.
use strict;
use Getopt::Long;

my ($perl, $incPaths, $script);
GetOptions('Perl=s' => \$perl, 'INCPaths=s' => \$incPaths, 'Script=s' => \$script)
    or die "Usage: WFAWrapper.pl --Perl <interpreter> --INCPaths <dir:dir...> --Script <file and options>\n";
die "WFAWrapper.pl: no --Script given\n" unless defined $script;

# The server quotes the paths that may hold spaces
$perl = defined $perl ? $perl : $^X;
$perl =~ s/^"(.*)"$/$1/;
$incPaths = defined $incPaths ? $incPaths : '';
$incPaths =~ s/^"(.*)"$/$1/;

sub shellQuote { my ($text) = @_; $text =~ s/'/'\\''/g; return "'$text'"; }

my $includes = join ' ', map { '-I' . shellQuote($_) } grep { length } split /:/, $incPaths;
# The script line is quoted for a POSIX shell, which splits it into the file and its options
exec('/bin/sh', '-c', "exec \"\$0\" $includes $script", $perl) or die "WFAWrapper.pl: cannot run $perl: $!\n";
