// Stand-in for the Facebook Audience Network ad SDK: no ad ever loads.
package com.facebook.ads;

public interface Ad {
}
