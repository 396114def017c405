package com.other;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import ognl.Ognl;

public class FilterStruct implements Cloneable {

	public static Request reqGettingFilter = null;

	public Vector mSpExactMatch = null;

	public boolean mSpShowFullGrouping = false;

	public int mContextId = -1;

	public Vector mAssignedTo = null;
	public Vector mAssignedToGroup = null;
	public Vector mLastModifiedBy = null;
	public Vector mLastModifiedByGroup = null;
	public Vector mEnteredBy = null;
	public Vector mEnteredByGroup = null;
	public Vector mStatus = null;
	public String mSubject = null;
	public Vector mEnvironment = null;
	public String mVersion = null;
	public Vector mArea = null;
	public Vector mProject = null;
	public Vector mPriorityFlow = null;

	public int mPriority = -1;
	public int mPriority2 = -1;
	public int mPriorityOp = -1;
	public int mPriority2Op = -1;
	public int mPriorityAndOr = -1;

	public RelativeDate mDateEntered = null;
	public RelativeDate mDateEntered2 = null;
	public int mDateEnteredOp = -1;
	public int mDateEntered2Op = -1;
	public int mDateEnteredAndOr = -1;

	public RelativeDate mDateLastModified = null;
	public RelativeDate mDateLastModified2 = null;
	public int mDateLastModifiedOp = -1;
	public int mDateLastModified2Op = -1;
	public int mDateLastModifiedAndOr = -1;

	public int mElapsedTime = 0;
	public int mElapsedTime2 = 0;
	public int mElapsedTimeOp = -1;
	public int mElapsedTime2Op = -1;
	public int mElapsedTimeAndOr = -1;
	public int mElapsedTimeType = -1;
	public int mElapsedTime2Type = -1;

	public Double mRank = null;
	public Double mRank2 = null;
	public int mRankOp = -1;
	public int mRank2Op = -1;
	public int mRankAndOr = -1;

	public String mNotifyListSearch = null;

	public String mAttachments = null;

	public int mRejectedCount = 0;
	public int mRejectedCount2 = 0;
	public int mRejectedCountOp = -1;
	public int mRejectedCount2Op = -1;
	public int mRejectedCountAndOr = -1;

	public String mBugIdString = null;
	public String mBugId2String = null;
	public long mBugId = -1;
	public long mBugId2 = -1;
	public int mBugIdOp = -1;
	public int mBugId2Op = -1;
	public int mBugIdAndOr = -1;

	public boolean mHideClosed = true;

	public RelativeDate mActualCompletionDate = null;
	public RelativeDate mActualCompletionDate2 = null;
	public int mActualCompletionDateOp = -1;
	public int mActualCompletionDate2Op = -1;
	public int mActualCompletionDateAndOr = -1;

	public RelativeDate mRequestedDueDate = null;
	public RelativeDate mRequestedDueDate2 = null;
	public int mRequestedDueDateOp = -1;
	public int mRequestedDueDate2Op = -1;
	public int mRequestedDueDateAndOr = -1;

	public double mActualHours = 0;
	public double mActualHours2 = 0;
	public int mActualHoursOp = -1;
	public int mActualHours2Op = -1;
	public int mActualHoursAndOr = -1;

	public double mEstimatedHours = 0;
	public double mEstimatedHours2 = 0;
	public int mEstimatedHoursOp = -1;
	public int mEstimatedHours2Op = -1;
	public int mEstimatedHoursAndOr = -1;

	public long mParent = -1;
	public long mParent2 = -1;
	public int mParentOp = -1;
	public int mParent2Op = -1;
	public int mParentAndOr = -1;

	public double mPercentComplete = 0;
	public double mPercentComplete2 = 0;
	public int mPercentCompleteOp = -1;
	public int mPercentComplete2Op = -1;
	public int mPercentCompleteAndOr = -1;
	public String mSearchString = null;
	public CustomFilterStruct mCustomFS = null;
	public Vector mBugList = null;
	public BugHelper mBugHelper = null;
	public Hashtable mUserFields = null;

	public long mFilterId = -1;
	public String mFilterName = null;
	public String mFilterOwner = null;

	public boolean bugPass(BugStruct bs, Request req, SimpleDateFormat sdf) {
		if ((mSearchString != null) && (mSearchString.startsWith("TriggerOgnl:")) && (req != null)
				&& (req.mCurrent.get("triggerBs") != null)) {
			BugStruct triggerBs = (BugStruct) req.mCurrent.get("triggerBs");
			Request rTemp = new Request();

			rTemp.mLongTerm.put("CONTEXT", new Integer(triggerBs.mContextId));

			if (bs != null) {
				HttpHandler.populateObject(rTemp.mCurrent, "bs.", bs, null);
			}

			String ognl1 = mSearchString.substring("TriggerOgnl:".length());

			String val = HttpHandler.subst(ognl1, rTemp, null);

			try {
				Object ret = Ognl.getValue(val, triggerBs);

				if (!"1".equals("" + ret) && !("true".equals("" + ret))) {
					return false;
				}
			} catch (Exception ex) {
				ExceptionHandler.appendMessage("triggerOgnl Filter Context/Id/Name/Owner/search: " + mContextId + "/"
						+ mFilterId + "/" + mFilterName + "/" + mFilterOwner + "/" + mSearchString);

				ExceptionHandler.handleException(ex);
			}
		}

		if ((mSearchString != null) && (mSearchString.startsWith("Ognl:"))) {
			Request rTemp = new Request();

			rTemp.mLongTerm.put("CONTEXT", new Integer(bs.mContextId));

			HttpHandler.populateObject(rTemp.mCurrent, "bs.", bs, null);

			String ognl1 = mSearchString.substring("Ognl:".length());

			String val = HttpHandler.subst(ognl1, rTemp, null);

			try {
				Object ret = Ognl.getValue(val, bs);

				if (!"1".equals("" + ret) && !("true".equals("" + ret))) {
					return false;
				}
			} catch (Exception ex) {
				ExceptionHandler.appendMessage("Ognl Filter Context/Id/Name/Owner/search: " + mContextId + "/"
						+ mFilterId + "/" + mFilterName + "/" + mFilterOwner + "/" + mSearchString);

				ExceptionHandler.handleException(ExceptionHandler.OGNLLOG, ex);
			}
		}

		if (req != null) {
			Properties props = ContextManager.getGlobalProperties(req);

			if ((props.get("enableProjectMask") != null) && (req.mCurrent.get("UseProjectMask") != null)) {
				UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

				if ((up != null) && (up.mProjectMaskSelected != null) && (up.mProjectMaskSelected.size() > 0)) {
					boolean masked = true;

					for (int p = 0; p < up.mProjectMaskSelected.size(); p++) {
						String proj = (String) up.mProjectMaskSelected.elementAt(p);

						if (proj.equals("_ALL_BELOW") && (up.mProjectMaskBase != null)
								&& (up.mProjectMaskBase.contains(bs.mProject))) {
							masked = false;

							break;
						} else if (proj.equals("_ALL") || proj.equals(bs.mProject)) {
							masked = false;

							break;
						}
					}

					if (masked) {
						return false;
					}
				}
			}

			if (!CardiganGroupings.checkCardiganPermissions(req, bs)) {
				return false;
			}
		}

		if (getCustomFilterStruct() != null) {
			return mCustomFS.bugPass(bs, req, sdf);
		}

		if (mHideClosed) {
			if (mBugHelper == null) {
				mBugHelper = new BugHelper();
			}

			if (mBugHelper.isHidden(bs, req)) {
				return false;
			}
		}

		if (mBugList != null) {
			Long l = new Long(bs.mId);

			if (!mBugList.contains(l)) {
				return false;
			}
		}

		if ((mBugId == -1) && (mBugIdString == null)) {
			if (mBugIdString != null) {
				return false;
			}
		} else {
			long bid = Project.modUniqueId(bs.mId);
			long mid = Project.modUniqueId(mBugId);
			long mid2 = Project.modUniqueId(mBugId2);

			if ((mBugIdString != null) && ((mBugIdString.length() > 14) || (!Character.isDigit(mBugIdString.charAt(0))))) {
				bid = bs.mId;
				mid = mBugId;
			}

			if ((mBugId2String != null)
					&& ((mBugId2String.length() > 14) || (!Character.isDigit(mBugId2String.charAt(0))))) {
				mid2 = mBugId2;
			}

			if (!complexFieldLongPass(bid, mid, mBugIdOp, mid2, mBugId2Op, mBugIdAndOr)) {
				return false;
			}
		}

		if ((mParent != -1)
				&& !complexFieldLongPass(bs.mParent, mParent, mParentOp, mParent2, mParent2Op, mParentAndOr)) {
			return false;
		}

		// If the filter call for something in particular then try to match that,
		// otherwise don't give any attention to this field
		if ((mAssignedTo != null) && (mAssignedTo.size() > 0)) {
			boolean assignFound = false;
			Object aTo = "";

			for (int c = 0; c < mAssignedTo.size(); c++) {
				aTo = mAssignedTo.elementAt(c);

				if (aTo.equals("CURRENT_USER") && (reqGettingFilter != null)) {
					aTo = reqGettingFilter.getAttribute("login");
				} else if (aTo.equals("CURRENT_USER") && (req != null)) {
					aTo = req.getAttribute("login");
				}

				if (aTo.equals(bs.mCurrentAssignedTo)) {
					assignFound = true;
				}
			}

			if (!assignFound) {
				return false;
			}
		}

		BugManager bm = BugManager.getInstance(mContextId);

		if ((mAssignedToGroup != null) && (mAssignedToGroup.size() > 0)) {
			boolean assignFound = false;
			UserProfile up = bm.getUserProfile(bs.mCurrentAssignedTo);

			assignFound = bugPassMatchGroup(req, up, mAssignedToGroup);

			if (!assignFound) {
				return false;
			}
		}

		if ((mLastModifiedBy != null) && (mLastModifiedBy.size() > 0)) {
			boolean lmbFound = false;
			Object lmb = "";

			for (int c = 0; c < mLastModifiedBy.size(); c++) {
				lmb = mLastModifiedBy.elementAt(c);

				if (lmb.equals("CURRENT_USER") && (reqGettingFilter != null)) {
					lmb = reqGettingFilter.getAttribute("login");
				} else if (lmb.equals("CURRENT_USER") && (req != null)) {
					lmb = req.getAttribute("login");
				}

				if (lmb.equals(bs.mLastModifiedBy)) {
					lmbFound = true;
				}
			}

			if (!lmbFound) {
				return false;
			}
		}

		if ((mLastModifiedByGroup != null) && (mLastModifiedByGroup.size() > 0)) {
			boolean assignFound = false;
			UserProfile up = bm.getUserProfile(bs.mLastModifiedBy);

			assignFound = bugPassMatchGroup(req, up, mLastModifiedByGroup);

			if (!assignFound) {
				return false;
			}
		}

		if ((mEnteredBy != null) && (mEnteredBy.size() > 0)) {
			boolean ebFound = false;
			Object eb = "";

			for (int c = 0; c < mEnteredBy.size(); c++) {
				eb = mEnteredBy.elementAt(c);

				if (eb.equals("CURRENT_USER") && (reqGettingFilter != null)) {
					eb = reqGettingFilter.getAttribute("login");
				} else if (eb.equals("CURRENT_USER") && (req != null)) {
					eb = req.getAttribute("login");
				}

				if (eb.equals(bs.mEnteredBy)) {
					ebFound = true;
				} else if (bs.mEnteredBy.indexOf("@") >= 0) {
					UserProfile up = bm.getUserProfile((String) eb);

					if ((up != null) && up.emailMatches(bs.mEnteredBy)) {
						ebFound = true;
					}
				}
			}

			if (!ebFound) {
				return false;
			}
		}

		if ((mEnteredByGroup != null) && (mEnteredByGroup.size() > 0)) {
			boolean assignFound = false;
			UserProfile up = bm.getUserProfile(bs.mEnteredBy);

			assignFound = bugPassMatchGroup(req, up, mEnteredByGroup);

			if (!assignFound) {
				return false;
			}
		}

		if ((mStatus != null) && (mStatus.size() > 0)) {
			boolean statusFound = false;

			for (int c = 0; c < mStatus.size(); c++) {
				if (mStatus.elementAt(c).equals(bs.mCurrentStatus)) {
					statusFound = true;
				}
			}

			if (!statusFound) {
				return false;
			}
		}

		if ((mProject != null) && (mProject.size() > 0)) {
			boolean projFound = false;

			for (int c = 0; c < mProject.size(); c++) {
				if (mProject.elementAt(c).equals(bs.mProject)) {
					projFound = true;
				}
			}

			if (!projFound) {
				return false;
			}
		}

		if ((mPriorityFlow != null) && (mPriorityFlow.size() > 0)) {
			boolean priFound = false;

			for (int c = 0; c < mPriorityFlow.size(); c++) {
				if (mPriorityFlow.elementAt(c).equals("" + bs.mPriority)) {
					priFound = true;
				}
			}

			if (!priFound) {
				return false;
			}
		}

		if (mSpShowFullGrouping) {
			Group aGroup = bm.getGroup(bs.mArea);

			boolean check = false;
			Vector loopCheck = new Vector();

			while ((aGroup != null) && (aGroup.mGroupParent != null)) {
				if (aGroup.mGroupName.equals(bs.mArea)) {
					check = true;
				}

				if (loopCheck.contains(aGroup)) {
					ExceptionHandler.appendMessage("We appear to have a group hierarchy loop : " + aGroup.mGroupName
							+ "??");

					break;
				} else {
					loopCheck.add(aGroup);
				}

				aGroup = bm.getGroup(aGroup.mGroupParent);
			}

			if (!check) {
				return false;
			}
		} else if ((mArea != null) && (mArea.size() > 0)) {
			boolean areaFound = false;

			for (int c = 0; c < mArea.size(); c++) {
				if (mArea.elementAt(c).equals(bs.mArea)) {
					areaFound = true;
				}
			}

			if (!areaFound) {
				return false;
			}
		}

		if ((mSubject != null) && (mSubject.length() > 0) && (bs.mSubject.toUpperCase().indexOf(mSubject.toUpperCase()) < 0)) {
			return false;
		}

		if ((mEnvironment != null) && (mEnvironment.size() > 0)) {
			boolean envFound = false;

			for (int c = 0; c < mEnvironment.size(); c++) {
				if (mEnvironment.elementAt(c).equals(bs.mEnvironment)) {
					envFound = true;
				}
			}

			if (!envFound) {
				return false;
			}
		}

		if ((mVersion != null) && (mVersion.length() > 0) && (bs.mVersion.toUpperCase().indexOf(mVersion.toUpperCase()) < 0)) {
			return false;
		}

		TimeZone tz = null;

		if (sdf != null) {
			tz = sdf.getTimeZone();
		} else {
			tz = ModifyBug.getTimeZone(null);
		}

		if (mPriority > -1) {
			if (!complexFieldIntPass(bs.mPriority, mPriority, mPriorityOp, mPriority2, mPriority2Op, mPriorityAndOr)) {
				return false;
			}
		}

		UserProfile up = new UserProfile(mContextId);

		if (req != null) {
			up = (UserProfile) req.mLongTerm.get("userProfile");
		}

		if (!checkDate(up, mDateEntered, mDateEntered2, mDateEnteredOp, mDateEntered2Op, mDateEnteredAndOr,
				bs.mDateEntered, tz)) {
			return false;
		}

		if (!checkDate(up, mDateLastModified, mDateLastModified2, mDateLastModifiedOp, mDateLastModified2Op,
				mDateLastModifiedAndOr, bs.mDateLastModified, tz)) {
			return false;
		}

		if (mElapsedTime > 0) {
			if (!elapsedTimePass(BugManager.getElapsedTimeSeconds(bs), mElapsedTime, mElapsedTimeOp, mElapsedTime2,
					mElapsedTime2Op, mElapsedTimeAndOr, mElapsedTimeType, mElapsedTime2Type)) {
				return false;
			}
		}

		if (mRank != null) {
			if (!complexFieldDoublePass(bs.getRank(), mRank, mRankOp, mRank2, mRank2Op, mRankAndOr)) {
				return false;
			}
		}

		if ((mNotifyListSearch != null) && (mNotifyListSearch.length() > 0)
				&& (bs.mNotifyList.toUpperCase().indexOf(mNotifyListSearch.toUpperCase()) < 0)) {
			return false;
		}

		if ((mAttachments != null) && (mAttachments.length() > 0)) {
			boolean attachmentFound = false;
			Vector attachments = bm.getAttachments(bs.mId);

			if (attachments != null) {
				for (int d = 0; d < attachments.size(); d++) {
					AttachmentDescriptor ad = (AttachmentDescriptor) attachments.elementAt(d);

					if (ad.mOriginalFilename.toUpperCase().indexOf(mAttachments.toUpperCase()) >= 0) {
						attachmentFound = true;

						break;
					}
				}
			}

			if (!attachmentFound) {
				return false;
			}
		}

		if (mRejectedCount > 0) {
			if (!complexFieldIntPass(bs.mRejectedCount, mRejectedCount, mRejectedCountOp, mRejectedCount2,
					mRejectedCount2Op, mRejectedCountAndOr)) {
				return false;
			}
		}
		if (!checkDate(up, mRequestedDueDate, mRequestedDueDate2, mRequestedDueDateOp, mRequestedDueDate2Op,
				mRequestedDueDateAndOr, bs.mRequestedDueDate, tz)) {
			return false;
		}
		if (!checkDate(up, mActualCompletionDate, mActualCompletionDate2, mActualCompletionDateOp,
				mActualCompletionDate2Op, mActualCompletionDateAndOr, bs.mActualCompletionDate, tz)) {
			return false;
		}
		if (mActualHours > 0) {
			if (!complexFieldDoublePass(bs.mActualHours, mActualHours, mActualHoursOp, mActualHours2, mActualHours2Op,
					mActualHoursAndOr)) {
				return false;
			}
		}
		if (mEstimatedHours > 0) {
			if (!complexFieldDoublePass(bs.mEstimatedHours, mEstimatedHours, mEstimatedHoursOp, mEstimatedHours2,
					mEstimatedHours2Op, mEstimatedHoursAndOr)) {
				return false;
			}
		}
		if (mPercentComplete > 0) {
			if (!complexFieldDoublePass(bs.mPercentComplete, mPercentComplete, mPercentCompleteOp, mPercentComplete2,
					mPercentComplete2Op, mPercentCompleteAndOr)) {
				return false;
			}
		}

		if (mUserFields != null) {
			Enumeration ue = mUserFields.keys();

			while (ue.hasMoreElements()) {

				Object key = ue.nextElement();
				Object value = mUserFields.get(key);
				if (key.toString().endsWith("_CustomUF")) {
					Hashtable custHash = (Hashtable) value;
					UserField uf = bm.getField(Integer.parseInt(key.toString().substring(0,
							key.toString().length() - 9)));
					if (uf != null) {
						if ((mUserFields != null) && (mUserFields.get(uf.mId + "_CustomUF") != null)) {
							Object bsValObj = bs.getUserField(req, uf);

							if (!uf.customBugPass(req, bsValObj, this, bs)) {
								return false;
							}
						}
					}
				} else {
					try {
						Vector test = (Vector) value;
					} catch (Exception e) {
						continue;
					}

					int gIndex = key.toString().indexOf("Group");
					if ((gIndex) > 0) {
						key = key.toString().substring(0, gIndex);
					}
					if ((value != null) && !((Vector) value).isEmpty()) {
						int id = -1;
						try {
							id = new Integer(key.toString()).intValue();
						} catch (Exception e) {
							ExceptionHandler.handleException(e);
							continue;
						}
						UserField uf = bm.getField(id);
						if (uf == null) {
							continue;
						}
						if (gIndex > 0) {

							Vector gVec = (Vector) mUserFields.get(uf.mId + "Group");
							if ((gVec != null) && (gVec.size() > 0)) {
								boolean assignFound = false;
								UserProfile t_up = (bm.getUserProfile((String) bs.getUserField(uf)));
								assignFound = bugPassMatchGroup(req, t_up, gVec);
								if (!assignFound) {
									return false;

								}
							}
						} else {

							Object bsValObj = bs.getUserField(((Integer) key).intValue());

							if (bsValObj != null) {

								if (mUserFields.get(key + "_Op") != null) {
									Vector vals = getVectorCopy((Vector) value);

									String val1 = null;
									String val2 = null;

									try {
										val1 = (String) vals.elementAt(0);
										val2 = (String) vals.elementAt(1);
									} catch (Exception e) {
										if ((val1 == null) || (val1.length() == 0)) {
											continue;
										} else {
											if (val2 == null) {
												val2 = "";
											}
										}
									}

									int op = -1;
									int op2 = -1;
									int andOr = -1;

									try {
										op = ((Integer) mUserFields.get(key + "_Op")).intValue();
										op2 = ((Integer) mUserFields.get(key + "_2Op")).intValue();
										andOr = ((Integer) mUserFields.get(key + "_AndOr")).intValue();
									} catch (Exception e) {
										if (op == -1) {
											continue;
										}
									}

									if (uf.mType == 5) {
										RelativeDate field1 = null;
										RelativeDate field2 = null;

										Date val = null;

										try {
											val = new Date(new Long(bsValObj.toString()).longValue());
										} catch (Exception e) {
											// ignore

										}

										try {
											try {
												field1 = new RelativeDate(Long.parseLong(val1));
											} catch (Exception e) {
												field1 = new RelativeDate(up, val1);
											}

											try {
												field2 = new RelativeDate(Long.parseLong(val2));
											} catch (Exception e) {
												field2 = new RelativeDate(up, val2);
											}
										} catch (Exception e) {
											if (field1 == null) {
												continue;
											} else {
												// ignore
											}
										}

										if ((field1 != null) && (val == null)) {
											return false;
										}

										if (!checkDate(up, field1, field2, op, op2, andOr, val, tz)) {
											return false;
										}
									} else if ((uf.mType == 4) || (uf.mType == 12)) {
										Double field1 = null;
										Double field2 = null;

										double val = -1;

										try {
											val = new Double((String) bsValObj).doubleValue();
										} catch (Exception e) {
											return false;
										}

										try {
											field1 = new Double(val1);
											field2 = new Double(val2);
										} catch (Exception e) {
											if (field1 == null) {
												continue;
											} else {
												// ignore
											}
										}

										if (!complexFieldDoublePass(val, field1, op, field2, op2, andOr)) {
											return false;
										}
									}
								} else {
									if (uf.mType == 8) {
										String val = (String) (bsValObj.toString());

										if ((val == null) || !val.equals(((Vector) value).elementAt(0))) {
											return false;
										}
									} else if (uf.mType == 13) {
										boolean foundInAnyParent = false;
										try {
											UserField ufParentField = bm.getField(uf.mOtherTrack - 100);
											BugManager otherBugManager = ContextManager
													.getBugManager(ufParentField.mOtherTrack);

											Object parentId = bs.getUserField(ufParentField);

											if ((parentId != null) && (parentId.toString().length() > 0)) {
												parentId = parentId.toString().trim();
												StringTokenizer st = new StringTokenizer(parentId.toString(), " ");

												String toMatch = HttpHandler.subst(
														(String) getVectorCopy((Vector) value).elementAt(0), req,
														null).toUpperCase();

												while (st.hasMoreTokens()) {
													String nextId = st.nextToken();
													try {
														long otherBugId = Long.parseLong(nextId);
														BugStruct otherBugStruct = otherBugManager
																.getFullBug(otherBugId);

														if (otherBugStruct != null) {
															Integer fieldNo = new Integer(uf.mOtherTrackFields
																	.elementAt(0).toString());
															if (fieldNo.intValue() > 100) {
																UserField otherUf = otherBugManager.getField(fieldNo
																		.intValue() - 100);

																bm = otherBugManager;
																bs = otherBugStruct;
																uf = otherUf;
																key = new Integer(fieldNo.intValue() - 100);

																String bsValue = (String) otherBugStruct
																		.getUserField(otherUf);

																if ((bsValue != null)
																		&& (bsValue.toUpperCase().indexOf(toMatch) >= 0)) {
																	foundInAnyParent = true;
																}
															} else {
																Field fld = (Field) MainMenu.mFieldTable.get(fieldNo);

																String bsValue = fld.get(otherBugStruct).toString();

																if (bsValue.toUpperCase().indexOf(toMatch) >= 0) {
																	foundInAnyParent = true;
																}
															}
														}
													} catch (Exception ex) {
														ExceptionHandler.addMessage("Problem with " + nextId
																+ " of parentId [" + parentId + "] from C:"
																+ bm.mContextId + " B:" + bs.mId + " F:" + uf.mId);
													}
												}
											}
										} catch (Exception ex) {
											ExceptionHandler.handleException(ex);
										}

										if (!foundInAnyParent) {
											return false;
										}
									} else if ((uf.mType == 9) || (uf.mType == 10)) {
										try {
											Properties globalProps = ContextManager.getGlobalProperties(0);
											boolean parentTrackDropdownStyle = (globalProps
													.get("parentTrackDropdownStyle") != null);

											boolean found = false;

											bsValObj = null;

											try {
												new StringTokenizer("" + bsValObj).nextToken();
											} catch (Exception ex) {
												// Do nothing
											}

											if ((bsValObj != null) && parentTrackDropdownStyle) {
												Vector toMatch = ((Vector) value);

												for (int i = 0; i < toMatch.size(); i++) {
													Object o = toMatch.elementAt(i);

													if (o.equals(bsValObj)) {
														found = true;

														break;
													}
												}

												if (!found) {
													return false;
												}
											} else {
												String toMatch = "" + getVectorCopy((Vector) value).elementAt(0);

												if (toMatch.startsWith("ID=")) {
													String val = (String) uf.getChildTrackColumnValue(req, 4, -1, bs,
															(UserProfile) req.mLongTerm.get("userProfile"), true);

													found = false;

													StringTokenizer st = new StringTokenizer(val, " ");

													while (st.hasMoreTokens()) {
														String token = st.nextToken();

														if (token.equals(toMatch.substring("ID=".length()))) {
															found = true;

															break;
														}
													}

													if (!found) {
														return false;
													}
												} else {
													String val = uf
															.getChildTrackColumnValue(
																	req,
																	bs,
																	(UserProfile) req.mLongTerm.get("userProfile"),
																	true);

													if (val.toString().toUpperCase().indexOf(toMatch.toUpperCase()) == -1) {
														return false;
													}
												}
											}
										} catch (Exception ex) {
											ExceptionHandler.handleException(ex);
										}
									} else if (((uf.mType != 1) && (uf.mType != 3))
											|| (ServerConstants.PASSIT && ((uf.mId == 62) || (uf.mId == 3)))) {
										Vector vals = getVectorCopy((Vector) value);

										boolean ret = false;
										String toMatch = bsValObj.toString();

										Vector toMatchVector = null;

										if (uf.mMultiSelect) {
											try {
												toMatchVector = (Vector) bsValObj;
											} catch (Exception ex) {
												// Ignore
											}
										}

										for (int d = 0; d < vals.size(); d++) {
											String val = (String) vals.elementAt(d);

											if ((uf.mType == 6) && val.equals("CURRENT_USER")) {
												if (reqGettingFilter != null) {
													val = reqGettingFilter.getAttribute("login");
												} else if (req != null) {
													val = req.getAttribute("login");
												}
											}

											if (uf.mMultiSelect && (toMatchVector != null)) {
												for (int i = 0; i < toMatchVector.size(); i++) {
													if (toMatchVector.elementAt(i).equals(val)) {
														ret = true;

														break;
													}
												}
											}

											if (toMatch.toLowerCase().equals(val.toLowerCase())) {
												ret = true;
											}

											if (ret) {
												break;
											}
										}

										if (!ret) {
											return false;
										}
									} else {
										String toMatch = getVectorCopy((Vector) value).elementAt(0) + "";
										String val = bsValObj.toString();

										if (uf.mStringFilterOr) {
											String terms[] = toMatch.split(" ");

											boolean ret = false;

											for (int i = 0; i < terms.length; i++) {
												if (val.toUpperCase().indexOf(terms[i].toUpperCase()) >= 0) {
													ret = true;

													break;
												}
											}

											if (!ret) {
												return false;
											}
										} else {
											if ((mSpExactMatch != null) && mSpExactMatch.contains("" + (100 + uf.mId))) {
												if (!val.equals(toMatch)) {
													return false;
												}
											} else if (val.toUpperCase().indexOf(toMatch.toUpperCase()) == -1) {
												return false;
											}
										}
									}
								}
							} else {
								// A missing value only passes an unchecked checkbox filter
								if (uf.mType == 8) {
									String val = ((Vector) value).elementAt(0).toString();

									if ("on".equals(val)) {
										return false;
									}
								} else {
									return false;
								}
							}
						}
					}
				}
			}
		}

		return bugPassPart2LoadingFullBug(bs, req, sdf);
	}
}
