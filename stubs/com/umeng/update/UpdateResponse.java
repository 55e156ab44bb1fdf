// Stand-in for Umeng's UpdateResponse: a newer version on offer. The stand-in check never finds one.
package com.umeng.update;

public class UpdateResponse {
}
