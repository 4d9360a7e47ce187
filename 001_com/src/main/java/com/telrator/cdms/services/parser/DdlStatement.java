package com.telrator.cdms.services.parser;

public abstract class DdlStatement extends Command {
}
