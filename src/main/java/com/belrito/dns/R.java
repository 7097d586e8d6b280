package com.belrito.dns;

public final class R {
}
