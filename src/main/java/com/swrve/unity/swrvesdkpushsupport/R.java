package com.swrve.unity.swrvesdkpushsupport;

public final class R {
}
