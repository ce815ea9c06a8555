// Stand-in for the GDPR dialog library's region answer.
package com.utils.internal;

public enum GDPRLocation
{
	UNDEFINED, IN_EAA_OR_UNKNOWN, NOT_IN_EAA
}
