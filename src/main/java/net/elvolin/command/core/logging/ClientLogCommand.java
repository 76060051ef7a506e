/*
 * Turns a log line sent by a client into a server-side log entry. handle reads four UTF strings
 * from the request data and passes one formatted line to the ClientLog method that matches the
 * level. Each line carries the client's time, IP, account name, active character name and tag, so
 * an entry can be traced to a session.
 */
package net.elvolin.command.core.logging;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.Account;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.util.logging.ClientLog;

public class ClientLogCommand extends Command {
  protected Response iRes;

  @Override
  public String getCommandId() {
    return "CORE.COMMAND.CLIENT.LOG";
  }

  @Override
  public String getName() {
    return "Client Log";
  }

  @Override
  public String getDescription() {
    return "Logs Client Actions.";
  }

  @Override
  public int getCommandLength() {
    return iRes.length();
  }

  @Override
  public void handle(CommandRequest iRequest) throws IOException {
    Account account=iRequest.getOrigin().getAccount();
    PlayerCharacter activeCharacter=iRequest.getOrigin().getAccount().getActiveCharacter();
    
    // The four fields must be read in this order (message, tag, level, time), because that is the
    // order the client writes them to the stream.
    String message=iRequest.getData().readUTF();
    String tag=iRequest.getData().readUTF();
    String level=iRequest.getData().readUTF();
    String time=iRequest.getData().readUTF();
    
    // Level matching is exact and case-sensitive, so a value such as "warn" or "FATAL" matches no
    // branch and nothing is logged. A line reads "<time> <ip>:<account>:<character> <tag>:
    // <message>", and the character part is empty when no character is active.
    if("ERROR".equals(level)) {
      ClientLog.error(time+" "+iRequest.getOrigin().getClientIp()+":"+account.getAccountName()+":"+(activeCharacter==null?"":activeCharacter.getName())+" "+tag+": "+message);
      return;
    }
    if("WARN".equals(level)) {
      ClientLog.warn(time+" "+iRequest.getOrigin().getClientIp()+":"+account.getAccountName()+":"+(activeCharacter==null?"":activeCharacter.getName())+" "+tag+": "+message);
      return;
    }
    if("INFO".equals(level)) {
      ClientLog.info(time+" "+iRequest.getOrigin().getClientIp()+":"+account.getAccountName()+":"+(activeCharacter==null?"":activeCharacter.getName())+" "+tag+": "+message);
      return;
    }
    if("DEBUG".equals(level)) {
      ClientLog.debug(time+" "+iRequest.getOrigin().getClientIp()+":"+account.getAccountName()+":"+(activeCharacter==null?"":activeCharacter.getName())+" "+tag+": "+message);
      return;
    }
    if("TRACE".equals(level)) {
      ClientLog.trace(time+" "+iRequest.getOrigin().getClientIp()+":"+account.getAccountName()+":"+(activeCharacter==null?"":activeCharacter.getName())+" "+tag+": "+message);
      return;
    }
  }

  @Override
  public boolean hasClientSide() {
    return true;
  }
}
