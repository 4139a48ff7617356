package com.calrozo.leffelmaniamidilibrary;

public final class R {
    private R() {}
}
