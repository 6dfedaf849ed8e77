package com.facebook.ads;

// Stand-in for Facebook Audience Network's Ad (an online ad service that cannot be had here).

public interface Ad {
}
