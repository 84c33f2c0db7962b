// Stand-in for the maker's location library (com.ixnofen.soslocation): the same answer as
// LocationListener under the name another version of the library used.
package com.ixnofen.soslocation;

public interface LocationResultListener extends LocationListener {
}
