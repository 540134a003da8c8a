/*
 * Maps a log mode to the Retrofit log level of a RestAdapter.
 */
package pl.dortanex.mpos.tms.api.rest.log;

import retrofit.RestAdapter;

public interface RestLogLevelConverter {

    RestAdapter.LogLevel getLogLevel(HostCommunicationLogMode hostCommunicationLogMode);
}
