package com.facebook.share.model;

/** Stand-in for the Facebook SDK's ShareMedia: the base of SharePhoto and ShareVideo. */
public abstract class ShareMedia {
}
