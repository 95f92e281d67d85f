// Stand-in for the video SDK's log record (the maker's SDK can't be had here): nothing is logged.
package com.mibevo.MibevoClient.Endpoint;

public class LogRecord {
}
