package com.belrito.rest;

public final class R {
}
