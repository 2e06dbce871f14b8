/*
 * Collects static helpers for the cash desk. They map billing ids to fiscal register agent and tax
 * constants, and check whether tickets are refunded. They group tickets by price, legal owner INN
 * and event. They check terminal and fiscal register readiness from preferences, showing user
 * dialogs, and serialize orders to and from streams. The methods keep no shared state; each reads
 * its arguments, Pref settings or Env flags and returns a freshly built result.
 */
package client.cassa.utils;

import client.cassa.Env;
import client.cassa.model.PaymentMethod;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM.PaymentAgent;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM.Tax;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaActionEvent;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaTicket;
import server.protocol2.reporter.TicketObj;
import server.protocol2.reporter.TicketObj.HolderStatus;

import static client.cassa.utils.GUICommons.showMessageDialog;
import static server.protocol2.reporter.TicketObj.HolderStatus.REFUND;
import static server.protocol2.reporter.TicketObj.HolderStatus.REFUND_GATEWAY;

public class CassaUtil
{
	private CassaUtil()
	{
	}

	public static List<PaymentMethod> getPaymentMethodList()
	{
		// Builds a new mutable list on each call, so callers may change it freely; the order is
		// cash first, then POS.
		List<PaymentMethod> list = new ArrayList<>();
		list.add(PaymentMethod.CASH);
		list.add(PaymentMethod.POS);
		return list;
	}

	public static boolean isTicketReturned(@NotNull CassaTicket ticket)
	{
		// Converts the ticket status id to a HolderStatus and delegates to the overload, so both
		// overloads share one refund rule.
		HolderStatus holderStatus = getHolderStatus(ticket);
		return isTicketReturned(holderStatus);
	}

	public static boolean isTicketReturned(@NotNull HolderStatus holderStatus)
	{
		// Only REFUND and REFUND_GATEWAY count as returned; every other status yields false.
		return holderStatus == REFUND || holderStatus == REFUND_GATEWAY;
	}

	public static TicketObj.HolderStatus getHolderStatus(@NotNull CassaTicket ticket)
	{
		return TicketObj.HolderStatus.getHolderStatus(ticket.getStatus().getId());
	}

	public static Map<List<Long>, BigDecimal> getTicketIdListPriceMap(@NotNull List<CassaTicket> ticketList, boolean withCharge)
	{
		// Groups ticket ids by price first, then inverts the map so each id list becomes a key;
		// tickets 1 and 2 at 100 and ticket 3 at 80 give {[1, 2]=100, [3]=80}, and an empty input
		// gives an empty map.
		Map<BigDecimal, List<Long>> priceTicketIdListMap = new HashMap<>();

		for(CassaTicket ticket : ticketList)
		{
			// Without charge the seat service charge is subtracted, e.g. total 550 with charge 50
			// gives 500; BigDecimal keys compare by scale too, so 100.0 and 100.00 land in
			// separate groups.
			BigDecimal refundPrice = withCharge ? ticket.getTotalSum() : ticket.getTotalSum().subtract(ticket.getSeat().getServiceCharge());
			List<Long> ticketIdList = priceTicketIdListMap.computeIfAbsent(refundPrice, k -> new ArrayList<>());
			ticketIdList.add(ticket.getId());
		}

		Map<List<Long>, BigDecimal> ticketIdListPriceMap = new HashMap<>();
		for(java.util.Map.Entry<BigDecimal, List<Long>> entry : priceTicketIdListMap.entrySet())
			ticketIdListPriceMap.put(entry.getValue(), entry.getKey());
		return ticketIdListPriceMap;
	}

	public static boolean is32JVM()
	{
		// Returns true only when the os.arch property ends with "x86", so a value like "amd64"
		// yields false.
		return System.getProperty("os.arch").endsWith("x86");
	}

	public static void save(@NotNull CassaOrder order, @NotNull String filename) throws IOException
	{
		// Writes the whole order with Java serialization; the file is created or truncated, and
		// the stream is closed even when writing fails.
		try(ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(Paths.get(filename))))
		{
			out.writeObject(order);
			out.flush();
		}
	}

	@NotNull
	public static CassaOrder load(@NotNull InputStream input) throws IOException, ClassNotFoundException
	{
		// Reads exactly one object and casts it, so a stream holding another type fails with
		// ClassCastException; closing the object stream also closes the passed input.
		try(ObjectInputStream in = new ObjectInputStream(input))
		{
			return (CassaOrder) in.readObject();
		}
	}

	public static String read(@NotNull InputStream input, @NotNull String charsetName) throws IOException
	{
		// Reads the stream to its end as text in the given charset; an unknown charset name fails
		// with an IOException subtype, and the input is closed afterwards.
		try (InputStreamReader in = new InputStreamReader(input, charsetName))
		{
			return IOUtils.toString(in);
		}
	}

	public static boolean isTerminalReady()
	{
		Boolean connectedTerminal = Pref.getConnectedTerminal();
		// A null setting means the terminal type was never chosen, which blocks work just like a
		// terminal that is not ready.
		if(connectedTerminal == null)
		{
			showMessageDialog(null, "Не указан тип Терминала (Подключенный, Автономный)");
			return false;
		}
		else if(connectedTerminal && !Env.posReady)
		{
			showMessageDialog(null, "Терминал не готов к работе");
			return false;
		}
		// An autonomous terminal (false) passes without checking Env.posReady; only a connected
		// one needs that flag set.
		return true;
	}

	public static boolean iskktReady()
	{
		// Same rule as the terminal check: a null setting or a connected register with
		// Env.kktReady false shows a dialog and returns false, while an autonomous register
		// passes.
		Boolean connectedKKT = Pref.getConnectedKKT();
		if(connectedKKT == null)
		{
			showMessageDialog(null, "Не указан тип ККТ (Подключенная, Автономная)");
			return false;
		}
		else if(connectedKKT && !Env.kktReady)
		{
			showMessageDialog(null, "ККТ не готова к работе");
			return false;
		}
		return true;
	}

	/**
	 * Получить константу агента по его Bil id
	 *
	 * @param paymentAgentId - id агента из БД
	 * @return константа агента
	 */
	@NotNull
	public static FiscalRegShtrihM.PaymentAgent getPaymentAgentByBilId(int paymentAgentId)
	{
		// Maps billing ids 0 to 7 onto agent constants, with 0 meaning no agent.
		switch(paymentAgentId)
		{
			case 0:  return PaymentAgent.NONE;
			case 1:  return PaymentAgent.BANK_PAYMENT_AGENT;
			case 2:  return PaymentAgent.BANK_PAYMENT_SUBAGENT;
			case 3:  return PaymentAgent.PAYMENT_AGENT;
			case 4:  return PaymentAgent.PAYMENT_SUBAGENT;
			case 5:  return PaymentAgent.ATTORNEY_AGENT;
			case 6:  return PaymentAgent.COMMISSION_AGENT;
			case 7:  return PaymentAgent.OTHER_AGENT;
			// Any id outside 0..7, such as -1 or 8, throws instead of falling back to NONE.
			default: throw new IllegalArgumentException("неизвестный id для типа агента");
		}
	}

	/**
	 * Получить НДС по его Bil id
	 *
	 * @param vatId - id НДС из Биллинга
	 * @return константа НДС
	 */
	@NotNull
	public static Tax getTaxByBilId(int vatId)
	{
		// Valid ids run from 1 to 12; unlike the agent mapping, 0 is not accepted and throws.
		switch(vatId)
		{
			case 1:  return Tax.NO_TAX;
			case 2:  return Tax.TAX0;
			case 3:  return Tax.TAX10;
			case 4:  return Tax.TAX10110;
			case 5:  return Tax.TAX20;
			case 6:  return Tax.TAX20120;
			case 7:  return Tax.TAX5;
			case 8:  return Tax.TAX5105;
			case 9:  return Tax.TAX7;
			case 10: return Tax.TAX7107;
			case 11: return Tax.TAX22;
			case 12: return Tax.TAX22122;
			default: throw new IllegalArgumentException("неизвестный id для НДС");
		}
	}

	/**
	 * Сгруппировать билеты по ИНН организаций-собственнков событий
	 * @param ticketList - список билетов
	 * @return Map где
	 * key = ИНН оргагнизации - собственника события,
	 * value = список билетов
	 */
	public static Map<String, List<CassaTicket>> getLegalOwnerTicketMap(@NotNull List<CassaTicket> ticketList)
	{
		Map<String, List<CassaTicket>> result = new HashMap<>();

		for(CassaTicket ticket : ticketList)
		{
			// A null INN is allowed and becomes its own group, since HashMap accepts a null key.
			String legalOwnerInn = ticket.getSeat().getAction().getLegalOwnerInn();

			// Tickets keep their input order within each owner's list.
			List<CassaTicket> ownerTicketList = result.computeIfAbsent(legalOwnerInn, k -> new ArrayList<>());
			ownerTicketList.add(ticket);
		}

		return result;
	}

	/**
	 * Сгруппировать события в билетах по ИНН огранизаций-собственнков событий
	 * @param ticketList - список билетов
	 * @return Map где
	 * key = ИНН оргагнизации - собственника события,
	 * value = Map где
	 * 			key = событие,
	 * 			value = Map где
	 * 			key = стоимость билета,
	 * 			value = список билетов
	 * @throws IllegalStateException если в билете не одно событие
	 */
	public static Map<String, Map<CassaActionEvent, Map<BigDecimal, List<CassaTicket>>>> getOwnerEventPriceTicketMap(@NotNull List<CassaTicket> ticketList)
	{
		Map<String, Map<CassaActionEvent, Map<BigDecimal, List<CassaTicket>>>> result = new HashMap<>();

		for(CassaTicket ticket : ticketList)
		{
			String legalOwnerInn = ticket.getSeat().getAction().getLegalOwnerInn();
			List<CassaActionEvent> eventList =  ticket.getSeat().getAction().getActionEventList();
			// The whole call fails on the first ticket whose action has zero or several events, so
			// no partial map is returned.
			if(eventList.size() != 1)
				throw new IllegalStateException("В билете не одно событие, size=" + eventList.size());
			CassaActionEvent event = eventList.get(0);

			Map<CassaActionEvent, Map<BigDecimal, List<CassaTicket>>> eventPriceTicketMap = result.computeIfAbsent(legalOwnerInn, k -> new HashMap<>());
			Map<BigDecimal, List<CassaTicket>> priceTicketMap = eventPriceTicketMap.computeIfAbsent(event, k -> new HashMap<>());

			// Groups by the full total sum including service charge, unlike
			// getTicketIdListPriceMap with withCharge false.
			BigDecimal price =  ticket.getTotalSum();
			List<CassaTicket> ownerTicketList = priceTicketMap.computeIfAbsent(price, k -> new ArrayList<>());
			ownerTicketList.add(ticket);
		}

		return result;
	}
}
