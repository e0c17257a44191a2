# The call-backs of a Perl command or data source script to the WFA server that runs it. The server
# writes ":<https port>/rest/execution/<command|jobcommand|script>/<uuid>" on the script's stdin
# (ScriptInputWriter); each call goes to that execution instance on this host, as the server accepts
# call-backs from the local host only.
#   use WFAUtil;
#   my $wfa = WFAUtil->new();
#   $wfa->sendLog('INFO', 'message');
#   $wfa->setProgress($current, $total, $percentage, $note);
#   $wfa->addReturnParameter('name', 'value');          # workflow jobs only
#   my %credential = $wfa->getCredentials($host);       # userName, password, ...
#   my $value = $wfa->getGlobalConfig($key);
#   my $plain = $wfa->getPasswordInput($encrypted);
package WFAUtil;
use strict;
use HTTP::Tiny;
use JSON::PP;

my $instanceUri;

sub new {
    my ($class) = @_;
    unless (defined $instanceUri) {
        my $line = <STDIN>;
        die "WFAUtil: the server gave no execution URI on stdin\n" unless defined $line && $line =~ /\S/;
        $line =~ s/\s+$//;
        $instanceUri = "https://localhost$line";
    }
    return bless { http => HTTP::Tiny->new(verify_SSL => 0, timeout => 60) }, $class;
}

# Calls the instance's sub-resource and returns the answer's body, decoded when it is JSON
sub call {
    my ($self, $method, $path, $query, $body) = @_;
    my $url = $instanceUri . (length $path ? "/$path" : '');
    $url .= '?' . $self->{http}->www_form_urlencode($query) if $query && %$query;
    my %options = (headers => { Accept => 'application/json' });
    if (defined $body) {
        $options{headers}{'Content-Type'} = 'application/json';
        $options{content} = encode_json($body);
    }
    my $answer = $self->{http}->request($method, $url, \%options);
    die "WFAUtil: $method $url failed: $answer->{status} $answer->{reason} $answer->{content}\n"
        unless $answer->{success};
    my $content = $answer->{content};
    return $content unless defined $content && ($answer->{headers}{'content-type'} || '') =~ /json/;
    return decode_json($content);
}

sub sendLog {
    my ($self, $level, $message) = @_;
    $self->call('POST', 'log', undef, { level => $level, message => $message });
}

sub setProgress {
    my ($self, $current, $total, $percentage, $note) = @_;
    $self->call('PUT', 'progress', undef,
        { current => $current, total => $total, progressPercentage => $percentage, note => $note });
}

sub addReturnParameter {
    my ($self, $name, $value) = @_;
    $self->call('POST', 'returnparameter', undef, { name => $name, value => $value });
}

sub getCredentials {
    my ($self, $host) = @_;
    return %{ $self->call('GET', 'credentials', { hostId => $host }) };
}

sub getGlobalConfig {
    my ($self, $key) = @_;
    return $self->call('GET', 'globalconfig', { configKey => $key })->{value};
}

sub getPasswordInput {
    my ($self, $encrypted) = @_;
    return $self->call('GET', 'passwordinput', { encryptedPassword => $encrypted });
}

1;
