// Stand-in for the Facebook SDK 3 Response: carries nothing, callbacks only receive one.
package com.facebook;

public class Response {
}
