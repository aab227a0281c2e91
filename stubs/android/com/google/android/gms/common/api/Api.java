// Stand-in for com.google.android.gms.common.api.Api (Play services base, which no registry serves).
// Only names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
