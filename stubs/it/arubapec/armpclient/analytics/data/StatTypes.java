// Stand-in for the outside ARM client analytics library: replaces its enum of statistic types.
package it.arubapec.armpclient.analytics.data;

/**
 * Kinds of usage statistics.
 */
public enum StatTypes {
    PDF_VIEWER
}
