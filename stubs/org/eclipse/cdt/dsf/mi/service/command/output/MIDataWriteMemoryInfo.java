// Stand-in for CDT's MI memory write reply.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIDataWriteMemoryInfo {
}
