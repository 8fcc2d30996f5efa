// Stand-in for the Facebook SDK's ShareLinkContent: the kind of content ShareDialog.canShow is asked about.
package com.facebook.share.model;

public final class ShareLinkContent {
}
