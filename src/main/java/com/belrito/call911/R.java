package com.belrito.call911;

public final class R {
}
