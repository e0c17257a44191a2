# Header of a credential test. The connectivity script of the remote system type follows it and
# finds the credential in $Ip, $UserName and $Password, and the first protocol detail in $Protocol,
# $Port and $Timeout (all details in @Protocol, @Port and @Timeout). Whatever the test writes to
# stderr, e.g. through die, fails the validation.
use Getopt::Long;
our ($Ip, $UserName, $Password, @Protocol, @Port, @Timeout);
GetOptions('Ip=s' => \$Ip, 'UserName=s' => \$UserName, 'Password=s' => \$Password,
           'Protocol=s' => \@Protocol, 'Port=s' => \@Port, 'Timeout=s' => \@Timeout)
    or die "Invalid credential test options\n";
our ($Protocol, $Port, $Timeout) = ($Protocol[0], $Port[0], $Timeout[0]);
