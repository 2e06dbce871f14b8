/*
 * Builds a ticket-level spreadsheet of sales and refunds. generateData stores the period's orders
 * together with a second list of orders that hold refunded tickets. fillSheet receives such an
 * OrderLists and writes a header row, then one row per ticket, then one totals row per currency.
 * fillRow encodes each ticket's refund state as a number in column U, adding 1000 for tickets from
 * orders outside the period. fillTotals builds conditional subtotal formulas that filter on that
 * number and on the currency text in column P. The status constants are therefore shared by row
 * writing and formula filters, so both sides must change together.
 */
package report.forms;

import excel.enums.EStyle;
import excel.formulas.FormulaSubtotalMultipleIf;
import excel.formulas.Formulas;
import excel.wraps.WrapRow;
import excel.wraps.WrapSheet;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.PrintOrientation;
import org.apache.poi.ss.usermodel.Sheet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import report.enums.EForm;
import report.exceptions.ValidationException;
import report.models.ExcelPeriod;
import report.models.Filter;
import report.utils.DateFormats;

import server.protocol2.common.GatewayObj;
import server.protocol2.reporter.ActionEventObj;
import server.protocol2.reporter.GatewayOrderObj;
import server.protocol2.reporter.OrderObj;
import server.protocol2.reporter.SeatLocationObj;
import server.protocol2.reporter.TicketObj;

/**
 * Report form whose data is an OrderLists; the three status constants above are the codes written
 * into column U and matched by the total formulas.
 */
public final class Form24 extends AFormFilter<Form24.OrderLists> {

	//Не возвращается.
	private static final int TICKET_STATUS_NOT_REFUND = 0;
	//Смещение статуса для билетов, заказ которых не попал в период.
	private static final int TICKET_REFUND_STATUS_SOLD_NOT_IN_PERIOD_OFFSET = 1000;
	//Вернут, но заказ не попал в период.
	private static final int TICKET_REFUND_STATUS_SOLD_NOT_IN_PERIOD = TICKET_REFUND_STATUS_SOLD_NOT_IN_PERIOD_OFFSET + TicketObj.HolderStatus.REFUND.getId();

	/**
	 * Passes this form's id and the caller's sign, filter and zone to the parent, with the
	 * remaining parent arguments fixed.
	 */
	public Form24(@Nullable String sign, @Nullable Filter filter, @Nullable ZoneId zoneId) throws ValidationException {
		super(EForm.FORM_24, null, sign, filter, zoneId, false, false);
	}

	@Override
	protected void fillSheet(@NotNull WrapSheet sheet, @NotNull OrderLists orderLists) {
		List<OrderObj> orderList = orderLists.getOrderList();
		List<OrderObj> refundTicketOrderList = orderLists.getRefundTicketOrderList();

		// With both lists empty the sheet gets no rows at all, not even the header.
		if (orderList.isEmpty() && refundTicketOrderList.isEmpty()) {
			return;
		}

		// The header has 31 columns. Their order is the order fillRow and fillTotals write cells,
		// and the trailing column numbers in those methods, as well as the formula letters C, L to
		// P, U, W and X, rely on it.
		sheet.createRow().setHeightInPoints(56.7f)//56.7pt = 2 cm
				.createCell("ID\n\u0437\u0430\u043a\u0430\u0437\u0430\nBIL24", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("ID\n\u0437\u0430\u043a\u0430\u0437\u0430\n\u041f\u043e\u0441\u0442\u0430\u0432\u0449\u0438\u043a\u0430\n(\u0412\u0411\u0421)", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("ID\n\u0431\u0438\u043b\u0435\u0442\u0430\nBIL24", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)

				.createCell("\u0413\u043e\u0440\u043e\u0434", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0421\u0430\u0439\u0442\n(\u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441)", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u042e\u0440.\u043b\u0438\u0446\u043e\n\u043f\u043e\u0441\u0442\u0430\u0432\u0449\u0438\u043a\n(\u0412\u0411\u0421)", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u041c\u0435\u0441\u0442\u043e", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)

				.createCell("\u0414\u0430\u0442\u0430\n\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f\n\u043e\u043f\u043b\u0430\u0442\u044b\n(\u0434\u0430\u0442\u0430\n\u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f\n\u0437\u0430\u043a\u0430\u0437\u0430)", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0414\u0430\u0442\u0430\n\u0438\n\u0432\u0440\u0435\u043c\u044f\n\u0441\u0435\u0430\u043d\u0441\u0430", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0422\u0438\u043f", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)

				.createCell("\u0426\u0435\u043d\u0430", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0421\u043a\u0438\u0434\u043a\u0430", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0421\u0435\u0440\u0432\u0438\u0441\u043d\u044b\u0439\n\u0441\u0431\u043e\u0440", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0418\u0442\u043e\u0433\u043e", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0412\u0430\u043b\u044e\u0442\u0430", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)

				.createCell("\u041f\u0440\u0438\u0447\u0438\u043d\u0430\n\u0441\u043a\u0438\u0434\u043a\u0438", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u042d\u043a\u0432\u0430\u0439\u0440\u0438\u043d\u0433", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("ID\n\u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u0438", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0421\u0442\u0430\u0442\u0443\u0441\n\u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u0438", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)

				.createCell("\u0421\u0442\u0430\u0442\u0443\u0441\n\u0432\u043e\u0437\u0432\u0440\u0430\u0442\u0430\n\u0431\u0435\u0437\n\u043a\u043e\u043c\u0438\u0441\u0441\u0438\u0438", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0414\u0430\u0442\u0430\n\u0432\u043e\u0437\u0432\u0440\u0430\u0442\u0430", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0421\u0443\u043c\u043c\u0430\n\u0432\u043e\u0437\u0432\u0440\u0430\u0442\u0430", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0421\u0443\u043c\u043c\u0430\n\u0432\u043e\u0437\u0432\u0440\u0430\u0442\u0430\n\u043f\u043e\n\u043d\u043e\u043c\u0438\u043d\u0430\u043b\u0443", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)

				.createCell("ID\n\u043c\u0435\u0441\u0442\u0430", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0421\u0435\u043a\u0442\u043e\u0440", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0420\u044f\u0434", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u041c\u0435\u0441\u0442\u043e", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)

				.createCell("E-mail\n\u043f\u043e\u043a\u0443\u043f\u0430\u0442\u0435\u043b\u044f", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0422\u0435\u043b\u0435\u0444\u043e\u043d\n\u043f\u043e\u043a\u0443\u043f\u0430\u0442\u0435\u043b\u044f", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
				.createCell("\u0428\u0442\u0440\u0438\u0445\u043a\u043e\u0434", EStyle.SMALL_NORMAL_CENTER_CENTER_WRAP)
		;

		// Ordering by ISO code makes the totals rows come out alphabetically. Each currency
		// appears once however many orders use it.
		Set<Currency> currencySet = new TreeSet<>(Comparator.comparing(Currency::getCurrencyCode));
		// Read after the header row is created, so the subtotal range starts at the first ticket
		// row.
		int subtotalsStartRow = sheet.getRowCurrentIndex();

//
// Продажи
//
		ExcelPeriod period = getFilter().getPeriod();
		//Если задан период, берем дату его окончания.
		ZonedDateTime reportPeriodEnd = period != null ? ZonedDateTime.of(period.getTo(), getZoneId()) : null;

		//Берем заказы, которые по сути, есть продажа.
		for (OrderObj order : orderList) {
			// Added per order, so a currency gets a totals row even when its orders carry no
			// tickets.
			currencySet.add(order.getCurrency());
			for (TicketObj ticket : order.getTicketList()) {
				// Every ticket of a period order gets a row whatever its status. Passing true
				// keeps the refund code without the offset, and the period end lets fillRow hide
				// refunds made after it.
				fillRow(sheet, order, ticket, true, reportPeriodEnd);
			}
		}


//
// Возвраты
//
		OrderObj firstOrderOfPeriod = orderList.isEmpty() ? null : orderList.get(0);

		// Only element 0 of orderList serves as the boundary, and refund orders dated at or after
		// it are dropped. When orderList is empty, no refund order is skipped.
		for (OrderObj refundTicketOrder : refundTicketOrderList) {
			//Заказы не раньше первого заказа периода пропускаем.
			if (firstOrderOfPeriod != null && (refundTicketOrder.getDate().isAfter(firstOrderOfPeriod.getDate()) ||
					refundTicketOrder.getDate().isEqual(firstOrderOfPeriod.getDate()))) {
				continue;
			}

			// Only refund orders that pass the date check contribute a currency.
			currencySet.add(refundTicketOrder.getCurrency());
			for (TicketObj ticket : refundTicketOrder.getTicketList()) {
				// Only REFUND tickets are taken from these orders; REFUND_GATEWAY and unrefunded
				// tickets are left out.
				if (ticket.getHolderStatus() != TicketObj.HolderStatus.REFUND) {
					continue;
				}

				// false adds the 1000 offset to the status. A null period end means the
				// after-period cutoff in fillRow never applies to these rows.
				fillRow(sheet, refundTicketOrder, ticket, false, null);
			}
		}

		//Диапазон расчета субтотала.
		int subtotalsEndRow = sheet.getRowCurrentIndex() - 1;
		// Leaves one empty row between the last ticket row and the totals. The end row was read
		// before this step, so the blank row lies outside the formula range.
		sheet.incRowCurrentIndex();
		// Totals are written only after all data rows, because the formulas need the final row
		// range.
		fillTotals(sheet, currencySet, subtotalsStartRow, subtotalsEndRow);

		// Widths are set by zero-based index for the 31 header columns; the trailing numbers give
		// the one-based positions used in the cell comments.
		sheet.setColumnWidth(0, 1500);//1
		sheet.setColumnWidth(1, 2000);//2
		sheet.setColumnWidth(2, 2000);//3
		sheet.setColumnWidth(3, 2000);//4
		sheet.setColumnWidth(4, 3800);//5
		sheet.setColumnWidth(5, 5000);//6
		sheet.setColumnWidth(6, 2000);//7
		sheet.setColumnWidth(7, 3700);//8
		sheet.setColumnWidth(8, 2600);//9
		sheet.setColumnWidth(9, 1700);//10
		sheet.setColumnWidth(10, 2900);//11
		sheet.setColumnWidth(11, 2300);//12
		sheet.setColumnWidth(12, 1500);//13
		sheet.setColumnWidth(13, 1500);//14
		sheet.setColumnWidth(14, 2300);//15
		sheet.setColumnWidth(15, 3200);//16
		sheet.setColumnWidth(16, 1500);//17
		sheet.setColumnWidth(17, 6600);//18
		sheet.setColumnWidth(18, 6600);//19
		sheet.setColumnWidth(19, 7300);//20
		sheet.setColumnWidth(20, 1500);//21
		sheet.setColumnWidth(21, 3700);//22
		sheet.setColumnWidth(22, 2300);//23
		sheet.setColumnWidth(23, 2300);//24
		sheet.setColumnWidth(24, 2000);//25
		sheet.setColumnWidth(25, 1700);//26
		sheet.setColumnWidth(26, 1100);//27
		sheet.setColumnWidth(27, 1800);//28
		sheet.setColumnWidth(28, 4500);//29
		sheet.setColumnWidth(29, 2900);//30
		sheet.setColumnWidth(30, 2900);//31

		// Landscape orientation and narrow margins on all four sides suit printing the wide
		// 31-column sheet.
		sheet.setOrientation(PrintOrientation.LANDSCAPE);
		sheet.setMargin(Sheet.LeftMargin, 0.2);
		sheet.setMargin(Sheet.RightMargin, 0.2);
		sheet.setMargin(Sheet.TopMargin, 0.2);
		sheet.setMargin(Sheet.BottomMargin, 0.2);
	}

	/**
	 * Writes one 31-cell row for a ticket. salePeriodOrder decides whether a refund code gets the
	 * 1000 offset. reportPeriodEnd, when not null, is the instant after which refunds are ignored.
	 */
	private void fillRow(@NotNull WrapSheet sheet, @NotNull OrderObj order, @NotNull TicketObj ticket, boolean salePeriodOrder, @Nullable ZonedDateTime reportPeriodEnd) {
		ActionEventObj actionEvent = ticket.getActionEvent();

		// The vendor order id comes from the order's gateway order whose gateway equals the
		// event's gateway. An empty string is written when none matches.
		GatewayOrderObj gatewayOrder = getGatewayOrder(order, actionEvent.getGateway());
		Object gatewayOrderId = gatewayOrder != null ? gatewayOrder.getOrderId() : "";
		// A gateway id of 0 drops the bracketed prefix: id 7 with name N gives "[7]N", while id 0
		// gives just "N".
		String gatewayStr = (actionEvent.getGateway().getId() == 0 ? "" : "[" + actionEvent.getGateway().getId() + "]") + actionEvent.getGateway().getFullName();
		SeatLocationObj seatLocation = ticket.getSeatLocation();
		// A missing processing date leaves the cell as an empty string.
		String orderProcessingDate = order.getProcessing() != null ? DateFormats.zonedDateTimeFormatter.format(order.getProcessing()) : "";

		int ticketRefundStatus;
		String ticketRefundDate;
		BigDecimal ticketRefundPrice;
		BigDecimal ticketRefundPriceNominal;
		//Возврат после окончания периода в отчете не учитывается.
		if (reportPeriodEnd != null && ticket.getRefundDate() != null && ticket.getRefundDate().isAfter(reportPeriodEnd)) {
			// A refund dated strictly after the period end is shown as no refund with zero
			// amounts. It then stays in the sale totals (code 0) and out of the refund totals. A
			// refund exactly at the end still counts.
			ticketRefundStatus = TICKET_STATUS_NOT_REFUND;
			ticketRefundDate = "";
			ticketRefundPrice = BigDecimal.ZERO;
			ticketRefundPriceNominal = BigDecimal.ZERO;
		} else {
			//Возврат или возврат поставщиком.
			if (ticket.getHolderStatus() == TicketObj.HolderStatus.REFUND || ticket.getHolderStatus() == TicketObj.HolderStatus.REFUND_GATEWAY) {
				// Period-order refunds keep the raw holder status id. Refund-list tickets get 1000
				// added, so a REFUND id of n becomes 1000 + n. That equals
				// TICKET_REFUND_STATUS_SOLD_NOT_IN_PERIOD and keeps those rows out of the sale
				// filter in fillTotals.
				ticketRefundStatus = ticket.getHolderStatus().getId() + (salePeriodOrder ? 0 : TICKET_REFUND_STATUS_SOLD_NOT_IN_PERIOD_OFFSET);
			} else {
				// Every other holder status is written as 0 and counted only as a sale.
				ticketRefundStatus = TICKET_STATUS_NOT_REFUND;
			}
			// The refund date is printed whenever the ticket has one, even when the status is not
			// a refund.
			ticketRefundDate = ticket.getRefundDate() != null ? DateFormats.zonedDateTimeFormatter.format(ticket.getRefundDate()) : "";
			// Only REFUND gets amounts. The refund is total price minus service charge, so a total
			// of 1100 with a charge of 100 gives 1000, and the nominal refund is the ticket price.
			// REFUND_GATEWAY keeps its status code but gets zero amounts.
			ticketRefundPrice = ticket.getHolderStatus() == TicketObj.HolderStatus.REFUND ? ticket.getTotalPrice().subtract(ticket.getCharge()) : BigDecimal.ZERO;
			ticketRefundPriceNominal = ticket.getHolderStatus() == TicketObj.HolderStatus.REFUND ? ticket.getPrice() : BigDecimal.ZERO;
		}

		//Строка билета.
		WrapRow row = sheet.createRow();
		// Cell positions must match the header and the formula letters. The ticket id is in C (3),
		// the money values in L to O (12–15), the currency in P (16), the status code in U (21)
		// and the refund amounts in W and X (23, 24).
		row.createCell(order.getId(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//1
				.createCellString(gatewayOrderId, EStyle.SMALL_NORMAL_242_CENTER_CENTER)//2
				.createCell(ticket.getId(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//3

				.createCell(actionEvent.getCityName(), EStyle.SMALL_NORMAL_242_CENTER_JUSTIFY)//4
				.createCell('[' + order.getFrontend().getIdStr() + ']' + order.getFrontend().getName(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//5
				.createCell(gatewayStr, EStyle.SMALL_NORMAL_242_CENTER_CENTER)//6
				.createCell(actionEvent.getVenueName(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//7

				.createCell(orderProcessingDate, EStyle.SMALL_NORMAL_242_CENTER_CENTER)//8
				.createCell(DateFormats.formatActionEventShowTime(actionEvent.getShowTime()), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//9
				.createCell(actionEvent.getActionKind().getName(), EStyle.SMALL_NORMAL_242_CENTER_JUSTIFY)//10
				.createCell(actionEvent.getActionName(), EStyle.SMALL_NORMAL_242_CENTER_JUSTIFY)//11

				.createCell(ticket.getPrice(), EStyle.SMALL_NORMAL_242_CENTER_CENTER_MONEY)//12
				.createCell(ticket.getDiscount(), EStyle.SMALL_NORMAL_242_CENTER_CENTER_MONEY)//13
				.createCell(ticket.getCharge(), EStyle.SMALL_NORMAL_242_CENTER_CENTER_MONEY)//14
				.createCell(ticket.getTotalPrice(), EStyle.SMALL_NORMAL_242_CENTER_CENTER_MONEY)//15
				.createCell(order.getCurrency(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//16

				.createCell(ticket.getDiscountReason(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//17
				.createCell(order.getAcquiring().getFullName(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//18
				.createCell(order.getPaymentBankId(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//19
				.createCell(order.getPaymentBankStatus(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//20

				.createCell(ticketRefundStatus, EStyle.SMALL_NORMAL_242_CENTER_CENTER)//21
				.createCell(ticketRefundDate, EStyle.SMALL_NORMAL_242_CENTER_CENTER)//22
				.createCell(ticketRefundPrice, EStyle.SMALL_NORMAL_242_CENTER_CENTER_MONEY)//23
				.createCell(ticketRefundPriceNominal, EStyle.SMALL_NORMAL_242_CENTER_CENTER_MONEY)//24

				.createCell(ticket.getSeatId(), EStyle.SMALL_NORMAL_242_CENTER_JUSTIFY);//25

		// Empty styled cells are written when there is no seat location, so email, phone and
		// barcode still land in columns 29 to 31.
		if (seatLocation == null) {
			row.createCell(EStyle.SMALL_NORMAL_242_CENTER_CENTER)//26
					.createCell(EStyle.SMALL_NORMAL_242_CENTER_CENTER)//27
					.createCell(EStyle.SMALL_NORMAL_242_CENTER_CENTER)//28
			;
		} else {
			row.createCell(seatLocation.getSector(), EStyle.SMALL_NORMAL_242_CENTER_JUSTIFY)//26
					.createCell(seatLocation.getRow(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//27
					.createCell(seatLocation.getNumber(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//28
			;
		}

		row.createCell(order.getEmail(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//29
				.createCell(order.getPhone(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//30

				.createCell(ticket.getBarcode(), EStyle.SMALL_NORMAL_242_CENTER_CENTER)//31
		;
	}

	/**
	 * Writes one bold totals row per currency, in the set's code order. Each formula covers the
	 * rows from startRow to endRow.
	 */
	private void fillTotals(@NotNull WrapSheet sheet, @NotNull Set<Currency> currencySet, int startRow, int endRow) {
		//Условия суммирования.
		String[] ticketSaleStatuses = new String[]{
				String.valueOf(TICKET_STATUS_NOT_REFUND),
				String.valueOf(TicketObj.HolderStatus.REFUND.getId()),
				String.valueOf(TicketObj.HolderStatus.REFUND_GATEWAY.getId())
		};

		// Refund sums and counts include in-period refunds and offset out-of-period refunds, but
		// not REFUND_GATEWAY. The sale set above omits the offset code, so rows from orders
		// outside the period never enter the sale sums or the ticket count.
		String[] ticketRefundStatuses = new String[]{
				String.valueOf(TicketObj.HolderStatus.REFUND.getId()),
				String.valueOf(TICKET_REFUND_STATUS_SOLD_NOT_IN_PERIOD)
		};

		// Marks the first totals row so the label cells can be merged after the loop.
		sheet.setRowRememberIndex();

		for (Currency currency : currencySet) {
			//Фильтр по валюте.
			String[] currencyFilter = new String[]{"\"" + currency.getCurrencyCode() + "\""};

			// The currency is quoted because it is matched as text, while status codes stay bare
			// numbers. The bundle yields one formula per listed column (L, M, N, O), and
			// nextFormula hands them out in that order.
			Formulas formulaSubtotalsSale = Formulas.createSubtotalMultipleIfBundle(new char[]{'U', 'P'}, new String[][]{ticketSaleStatuses, currencyFilter},
					FormulaSubtotalMultipleIf.Function.SUM, 'L', 'M', 'N', 'O');
			Formulas formulaSubtotalsRefund = Formulas.createSubtotalMultipleIfBundle(new char[]{'U', 'P'}, new String[][]{ticketRefundStatuses, currencyFilter},
					FormulaSubtotalMultipleIf.Function.SUM, 'W', 'X');
			// Counts non-empty ticket id cells in C among rows with a sale status in this
			// currency.
			FormulaSubtotalMultipleIf formulaCountAll = new FormulaSubtotalMultipleIf(FormulaSubtotalMultipleIf.Function.COUNTA, 'C');
			formulaCountAll.addFilter('U', ticketSaleStatuses);
			formulaCountAll.addFilter('P', currencyFilter);

			//Количество возвратов.
			FormulaSubtotalMultipleIf formulaCountRefund = new FormulaSubtotalMultipleIf(FormulaSubtotalMultipleIf.Function.COUNTA, 'U');
			// Counting column U itself works because every data row has a status value there.
			formulaCountRefund.addFilter('U', ticketRefundStatuses);
			formulaCountRefund.addFilter('P', currencyFilter);

			// Each formula needs both its start and end row before the row is built. The range
			// covers the data rows only, excluding the header, the spacer and the totals rows.
			formulaSubtotalsSale.setRowStart(startRow);
			formulaSubtotalsRefund.setRowStart(startRow);
			formulaCountAll.setRowStart(startRow);
			formulaCountRefund.setRowStart(startRow);

			formulaSubtotalsSale.setRowEnd(endRow);
			formulaSubtotalsRefund.setRowEnd(endRow);
			formulaCountAll.setRowEnd(endRow);
			formulaCountRefund.setRowEnd(endRow);

			// nextFormula calls must stay in column order: four sale formulas fill L to O and two
			// refund formulas fill W and X.
			WrapRow row = sheet.createRow()
					.createCell("\u0418\u0442\u043e\u0433\u043e", EStyle.SMALL_BOLD_216_LEFT_TOP)//1
					.createCell(EStyle.SMALL_BOLD_216)//2
					.createCell(formulaCountAll, EStyle.SMALL_BOLD_216)//3
					.createCell(EStyle.SMALL_BOLD_216)//4
					.createCell(EStyle.SMALL_BOLD_216)//5
					.createCell(EStyle.SMALL_BOLD_216)//6
					.createCell(EStyle.SMALL_BOLD_216)//7
					.createCell(EStyle.SMALL_BOLD_216)//8
					.createCell(EStyle.SMALL_BOLD_216)//9
					.createCell(EStyle.SMALL_BOLD_216)//10
					.createCell(EStyle.SMALL_BOLD_216)//11

					.createCell(formulaSubtotalsSale.nextFormula(), EStyle.SMALL_BOLD_216_MONEY)//12
					.createCell(formulaSubtotalsSale.nextFormula(), EStyle.SMALL_BOLD_216_MONEY)//13
					.createCell(formulaSubtotalsSale.nextFormula(), EStyle.SMALL_BOLD_216_MONEY)//14
					.createCell(formulaSubtotalsSale.nextFormula(), EStyle.SMALL_BOLD_216_MONEY)//15
					.createCell(currency.getCurrencyCode(), EStyle.SMALL_BOLD_216)//16

					.createCell(EStyle.SMALL_BOLD_216)//17
					.createCell(EStyle.SMALL_BOLD_216)//18
					.createCell(EStyle.SMALL_BOLD_216)//19
					.createCell(EStyle.SMALL_BOLD_216)//20

					.createCell(formulaCountRefund, EStyle.SMALL_BOLD_216)//21
					.createCell(EStyle.SMALL_BOLD_216)//22

					.createCell(formulaSubtotalsRefund.nextFormula(), EStyle.SMALL_BOLD_216_MONEY)//23
					.createCell(formulaSubtotalsRefund.nextFormula(), EStyle.SMALL_BOLD_216_MONEY)//24

					.createCell(EStyle.SMALL_BOLD_216)//25
					.createCell(EStyle.SMALL_BOLD_216)//26
					.createCell(EStyle.SMALL_BOLD_216)//27
					.createCell(EStyle.SMALL_BOLD_216)//28

					.createCell(EStyle.SMALL_BOLD_216)//29
					.createCell(EStyle.SMALL_BOLD_216)//30
					.createCell(EStyle.SMALL_BOLD_216)//31
			;
		}

		// With one currency the remembered row equals the last totals row, so nothing is merged.
		// With several, column A of all totals rows becomes one cell holding the label.
		if (sheet.getRowRememberIndex() != sheet.getRowCurrentIndex() - 1) {
			//Объединяем ячейки «Итого» всех валют.
			sheet.addMergedRegion(sheet.getRowRememberIndex(), sheet.getRowCurrentIndex() - 1, 0, 0);
		}
	}

	@Nullable
	public GatewayOrderObj getGatewayOrder(@NotNull OrderObj order, @NotNull GatewayObj gateway) {
		// Linear scan that returns the first gateway order whose gateway equals the given one, or
		// null after the loop.
		for (GatewayOrderObj gatewayOrder : order.getGatewayOrderList()) {
			if (gatewayOrder.getGateway().equals(gateway)) {
				return gatewayOrder;
			}
		}

		return null;
	}

	@NotNull
	public Form24 generateData(@Nullable List<OrderObj> orderList, @Nullable List<OrderObj> refundedTicketOrderList) throws ValidationException {
		// A null order list is rejected, while a null refund list becomes an empty list below.
		if (orderList == null) throw ValidationException.absent("\u0421\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u043a\u0430\u0437\u043e\u0432");

		// Returns this same instance so calls can be chained.
		setData(new OrderLists(orderList, refundedTicketOrderList == null ? Collections.emptyList() : refundedTicketOrderList));
		return this;
	}

	//Два списка: заказы отчетного периода и заказы с возвратами вне периода.
	public static class OrderLists {

		/**
		 * Orders of the reporting period; every ticket of each becomes a row.
		 */
		@NotNull
		private final List<OrderObj> orderList;
		/**
		 * Orders searched only for REFUND tickets, skipping those dated at or after the first
		 * period order.
		 */
		@NotNull
		private final List<OrderObj> refundTicketOrderList;

		/**
		 * Keeps the given references without copying, so later changes to the caller's lists show
		 * through.
		 */
		public OrderLists(@NotNull List<OrderObj> orderList, @NotNull List<OrderObj> refundTicketOrderList) {
			this.orderList = orderList;
			this.refundTicketOrderList = refundTicketOrderList;
		}

		@NotNull
		public List<OrderObj> getOrderList() {
			return orderList;
		}

		@NotNull
		public List<OrderObj> getRefundTicketOrderList() {
			return refundTicketOrderList;
		}
	}
}
