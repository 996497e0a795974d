/*
 * Applies credits and payments to a tenant's billing records. creditToAccount attaches a credit
 * record to the tenant's provisional account statement, retrying on optimistic-lock conflicts and
 * marking any linked payment transaction completed. The payoff methods gather INVOICE debit
 * records with a positive amountDue from POSTED and PROVISIONAL statements. They zero those
 * amounts fully or up to a given amount, recompute the paid and settled flags of the POSTED
 * statements, then adjust amountToBeSettled through settleLastPostedAccountStatement. The private
 * helpers have no transaction of their own and run inside the calling public method's transaction.
 */
package com.galvedex.service.impl.billing;

import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.model.billing.SalesLedgerDebitRecord;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.persistence.billing.PaymentTransactionDAO;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.billing.BillingUtilityService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("billingUtilityService")
public class BillingUtilityServiceImpl implements BillingUtilityService{
	
	@Autowired
	private BillingService billingService;
	

	@Autowired
    private AccountStatementDAO accountStatementDAO;

	@Autowired
    private PaymentTransactionDAO paymentTransactionDAO;
	
	/**
	 * Retry policy for creditToAccount: up to 5 attempts. Each failed attempt sleeps 2 seconds,
	 * including the last, so five failures wait 10 seconds in all.
	 */
	private final static  int numberOfRetriesTillSuccessfullAccountStatementUpdate=5;
	private final static int numberOfSecondsToWaitForRetryingAccountStatementUpdate=2;
	
	private static Logger logger = Logger.getLogger(BillingUtilityServiceImpl.class);

	/**
	 * Each attempt fetches or creates the provisional statement again and builds a fresh credit
	 * record against it. On an optimistic-lock failure it waits and tries again. If every attempt
	 * fails, the method returns without throwing, and the result is null unless an attempt built a
	 * record before failing.
	 */
	@Override
	@Transactional
	public SalesLedgerRecord creditToAccount(Tenant tenant,
			BigDecimal creditAmount, SalesLedgerRecord.Type type, String memo, Long paymentTransactionId) {
		PaymentTransaction paymentTransaction=null;
		if (paymentTransactionId!=null){
			paymentTransaction = paymentTransactionDAO.find(paymentTransactionId);
		}
		boolean isAccountStatementUpdated=false;
		
		SalesLedgerRecord creditRecord=null;
		for(int i=1;i<=numberOfRetriesTillSuccessfullAccountStatementUpdate;i++){
			if(!isAccountStatementUpdated){
				try{
					AccountStatement stmt=billingService.getOrCreateProvisionalAccountStatement(tenant);
					creditRecord = new SalesLedgerCreditRecord(creditAmount, stmt, type, memo, paymentTransaction);
					if(paymentTransaction!=null){
						paymentTransaction.setState(PaymentTransaction.State.COMPLETED);
						creditRecord.setPaymentTransaction(paymentTransaction);
					}
					isAccountStatementUpdated=true;
					break;
				}catch(OptimisticLockingFailureException e){
					isAccountStatementUpdated=false;
					try {
						// Converts the seconds constant to milliseconds, 2 * 1000 = 2000 ms.
						Thread.sleep(numberOfSecondsToWaitForRetryingAccountStatementUpdate*1000);
					} catch (InterruptedException e1) {
						// An interrupted sleep is logged and the loop goes on to the next attempt.
						logger.error("Thread interrupted",e);
					}					
				}
			}
		}
		return creditRecord;
	}
	
	
	
	/**
	 * Zeroes amountDue on the first debit record of the provisional statement whose invoice id
	 * matches. A null or unmatched id changes nothing, but the statement is still merged.
	 * Settlement flags are not recomputed here.
	 */
	@Override
	@Transactional
	public void payOffDueInvoices(Tenant tenant, Long invoiceId) {
		AccountStatement accountStatement=billingService.getOrCreateProvisionalAccountStatement(tenant);
		// not considering Invoice state here
		List<SalesLedgerDebitRecord> slrsAssociateAccountStatement = accountStatement.getSalesLedgerDebitRecords();
		if(invoiceId!=null){
			for (SalesLedgerRecord slrForInvoiceWithDueAmount : slrsAssociateAccountStatement) {
				if(slrForInvoiceWithDueAmount.getInvoice().getId().equals(invoiceId)){
					slrForInvoiceWithDueAmount.getInvoice().setAmountDue(BigDecimal.ZERO);
					break;
				}
			}
		}
		
		accountStatementDAO.merge(accountStatement);	
		
	}

	/**
	 * POSTED statements are added before PROVISIONAL ones, so their invoices are collected first.
	 * Every due invoice is zeroed. Only POSTED statements get their paid flags recomputed, and the
	 * null amount makes settleLastPostedAccountStatement set the last posted statement's
	 * amountToBeSettled to zero.
	 */
	@Override
	@Transactional
	public void payoffAllDueInvoicesForTenant(Tenant tenant) {
		
		List<AccountStatement> postedAccountStatementsWithDueInvoices=accountStatementDAO.findAllAccountStatementHavingDueInvoices(tenant, AccountStatement.State.POSTED.toString());
		List<AccountStatement> provisonalAccountStatementsWithDueInvoices=accountStatementDAO.findAllAccountStatementHavingDueInvoices(tenant, AccountStatement.State.PROVISIONAL.toString());
		List<AccountStatement> allAccountStatementsWithDueInvoices=new ArrayList<AccountStatement>(); 
				
		allAccountStatementsWithDueInvoices.addAll(postedAccountStatementsWithDueInvoices);
		allAccountStatementsWithDueInvoices.addAll(provisonalAccountStatementsWithDueInvoices);
		
		List<SalesLedgerRecord> dueInvoiceSLR=getAllDueInvoicesSLRForTenant(tenant, allAccountStatementsWithDueInvoices);
				
		for(SalesLedgerRecord dueInvoice:dueInvoiceSLR){
			dueInvoice.getInvoice().setAmountDue(BigDecimal.ZERO);
			System.out.println("setting o Invoice Id-"+dueInvoice.getInvoice().getId());
		}
		
		for(AccountStatement accountStatementwithDueInvoices:postedAccountStatementsWithDueInvoices){
			setDueInvoicesPaidForAccountStatements(accountStatementwithDueInvoices);
		}
		settleLastPostedAccountStatement(tenant, null);
	}

	/**
	 * When the record's statement has final charges of zero or less, every due invoice is cleared
	 * whatever the amount. Otherwise only the given amount is spread over the due invoices.
	 */
	@Override
	@Transactional
	public void payOffDueInvoices(Tenant tenant, SalesLedgerRecord slr, BigDecimal amount) {
		AccountStatement accountStatement = slr.getAccountStatement();
		if(accountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <=0 )	{
			payoffAllDueInvoicesForTenant(tenant);
		}
		else
		{
			payoffDueInvoicesForAmount(tenant, amount);
		}
	}
	
	
	/**
	 * A statement counts as paid when none of its INVOICE debit records still has a positive
	 * amountDue; an empty list counts as paid. When paid, amountToBeSettled is zeroed and settled
	 * is set. When not paid, settled is left as it was. The statement is merged either way.
	 */
	private void setDueInvoicesPaidForAccountStatements(AccountStatement accountStatementwithDueInvoices){
		boolean allInvoicePaid=true;
		List<SalesLedgerDebitRecord> slrsAssociateAccountStatement=accountStatementwithDueInvoices.getSalesLedgerDebitRecords();
			for (SalesLedgerRecord slrForInvoiceWithDueAmount : slrsAssociateAccountStatement) {
				if(slrForInvoiceWithDueAmount.getType().equals(SalesLedgerRecord.Type.INVOICE) && 
				   slrForInvoiceWithDueAmount.getInvoice().getAmountDue().compareTo(BigDecimal.ZERO)>0){
					allInvoicePaid=false;
					break;
				 }
			}
			accountStatementwithDueInvoices.setDueInvoicesPaid(allInvoicePaid);
			if(allInvoicePaid){
				accountStatementwithDueInvoices.setAmountToBeSettled(BigDecimal.ZERO);
				accountStatementwithDueInvoices.setSettled(true);
			}
			accountStatementDAO.merge(accountStatementwithDueInvoices);			
	}
	
	/**
	 * Pays invoices in collection order until the amount runs out. Example: amount 150 over dues
	 * of 100 and 80 zeroes the first, leaving 50, then cuts the second to 30 and stops. A zero or
	 * negative amount pays nothing but still recomputes flags and settlement.
	 */
	private void payoffDueInvoicesForAmount(Tenant tenant, BigDecimal amount){
		BigDecimal remainingAmount=amount; 
		
		List<AccountStatement> postedAccountStatementsWithDueInvoices=accountStatementDAO.findAllAccountStatementHavingDueInvoices(tenant, AccountStatement.State.POSTED.toString());
		List<AccountStatement> provisonalAccountStatementsWithDueInvoices=accountStatementDAO.findAllAccountStatementHavingDueInvoices(tenant, AccountStatement.State.PROVISIONAL.toString());
		List<AccountStatement> allAccountStatementsWithDueInvoices=new ArrayList<AccountStatement>(); 
				
		allAccountStatementsWithDueInvoices.addAll(postedAccountStatementsWithDueInvoices);
		allAccountStatementsWithDueInvoices.addAll(provisonalAccountStatementsWithDueInvoices);
		
		List<SalesLedgerRecord> dueInvoiceSLR=getAllDueInvoicesSLRForTenant(tenant, allAccountStatementsWithDueInvoices);
		
		if (remainingAmount.compareTo(BigDecimal.ZERO) > 0){
			for(SalesLedgerRecord dueInvoice:dueInvoiceSLR){
				// The amount covers this invoice in full; an exact match, such as 100 against 100,
				// leaves 0.
				if(remainingAmount.compareTo(BigDecimal.ZERO)>0 && remainingAmount.compareTo(dueInvoice.getInvoice().getAmountDue())>=0){
						remainingAmount=remainingAmount.subtract(dueInvoice.getInvoice().getAmountDue());
						dueInvoice.getInvoice().setAmountDue(BigDecimal.ZERO);					
					} else if (remainingAmount.compareTo(BigDecimal.ZERO)>0 && remainingAmount.compareTo(dueInvoice.getInvoice().getAmountDue())< 0){
							dueInvoice.getInvoice().setAmountDue(dueInvoice.getInvoice().getAmountDue().subtract(remainingAmount));
							remainingAmount = BigDecimal.ZERO;
							break;
					} else {
						// Reached only once nothing is left, for example after an exact payoff, so
						// no later invoice is touched.
						break;
					}
				}
			}
		
			for(AccountStatement accountStatementwithDueInvoices:postedAccountStatementsWithDueInvoices){
				setDueInvoicesPaidForAccountStatements(accountStatementwithDueInvoices);
			}
			// Passes the original amount, not what is left, so settlement is reduced by the whole
			// payment.
			settleLastPostedAccountStatement(tenant, amount);
	}

	
	/**
	 * Collects only INVOICE-type debit records whose amountDue is above zero. The order follows
	 * the statement list and, within each statement, the order of its debit records.
	 */
	private List<SalesLedgerRecord> getAllDueInvoicesSLRForTenant(Tenant tenant,List<AccountStatement> accountStatementsWithDueInvoices){
		List<SalesLedgerRecord> dueInvoices=new ArrayList<SalesLedgerRecord>();
		for(AccountStatement accountStatementwithDueInvoices:accountStatementsWithDueInvoices){
			List<SalesLedgerDebitRecord> slrsAssociateAccountStatement=accountStatementwithDueInvoices.getSalesLedgerDebitRecords();
			logger.debug("Account st" +accountStatementwithDueInvoices.getId() +" dueinvoice="+slrsAssociateAccountStatement.size());
				for (SalesLedgerRecord slrForInvoiceWithDueAmount : slrsAssociateAccountStatement) {
					if(slrForInvoiceWithDueAmount.getType().equals(SalesLedgerRecord.Type.INVOICE) && 
					   slrForInvoiceWithDueAmount.getInvoice().getAmountDue().compareTo(BigDecimal.ZERO)>0){
						dueInvoices.add(slrForInvoiceWithDueAmount);
					 }
				}
		}
		return dueInvoices;
	}
	/**
	 * Treats the first POSTED statement returned as the last one. A null amount sets its
	 * amountToBeSettled to zero. Otherwise the amount is subtracted: 120 to settle with 50 paid
	 * leaves 70, while 150 paid clamps to 0 and zeroes every returned statement. An empty result
	 * changes nothing.
	 */
	private void settleLastPostedAccountStatement(Tenant tenant, BigDecimal amount)	{
		List<AccountStatement> accountStatements=accountStatementDAO.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, null, null, null, null);
		AccountStatement lastAccountStatement=null;
		Boolean settleAllAccountStatement = false;
		if (CollectionUtils.isNotEmpty(accountStatements))	{
			
			lastAccountStatement=accountStatements.get(0);
			BigDecimal amountToBeSettled = BigDecimal.ZERO;
			if(amount != null){

				amountToBeSettled = lastAccountStatement.getAmountToBeSettled().subtract(amount);
				if(amountToBeSettled.compareTo(BigDecimal.ZERO) <=0 ){
					amountToBeSettled  = BigDecimal.ZERO;
					settleAllAccountStatement =true;
				}
			}

			lastAccountStatement.setAmountToBeSettled(amountToBeSettled);
			accountStatementDAO.merge(lastAccountStatement);
			
			if(settleAllAccountStatement){
				for(AccountStatement accountStatement : accountStatements){
					accountStatement.setAmountToBeSettled(BigDecimal.ZERO);
					accountStatementDAO.merge(accountStatement);
				}
			}
		}
		
	}
	
	


}
