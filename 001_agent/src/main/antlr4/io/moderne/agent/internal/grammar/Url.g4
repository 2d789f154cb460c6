// Origins as HttpToolConfiguration.Resource reads them: full URLs ("https://host:8443/api/v1"),
// bare origins ("github.com/org/repo"), ssh-style ones ("git@host:22/org/repo.git") and scp-style
// ones ("git@host:org/repo.git"), where a colon before digits starts a port and before a word a path.
grammar Url;

url    : (scheme SCHEME_SEP)? (user AT)? host (COLON port)? path? EOF ;
scheme : WORD ;
user   : WORD | DIGITS ;
host   : WORD | DIGITS ;
port   : DIGITS ;
path   : (SLASH | COLON WORD) (WORD | DIGITS | SLASH | COLON | AT)* ;

SCHEME_SEP : '://' ;
COLON      : ':' ;
AT         : '@' ;
SLASH      : '/' ;
DIGITS     : [0-9]+ ;
WORD       : ~[:/@ \t\r\n]+ ;
WS         : [ \t\r\n]+ -> skip ;
