// Stand-in for the Play services client library (not served here): an API a client is built with.
package com.google.android.gms.common.api;

public final class Api {
}
