package com.telrator.client.data.admin.resource;

public class CaIndex {
}
